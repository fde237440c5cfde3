#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's Swing window, a 240x320 phone screen.
# Where there is no display: xvfb-run ./run.sh
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
# The emulator starts a MIDlet class at once (a jar would wait in its launcher); the jar's
# manifest serves as the descriptor that getAppProperty reads.
unzip -p target/game.jar META-INF/MANIFEST.MF > target/game.jad
# KGame.run waits for its canvas to be shown in a loop that only reads plain fields; compiled, it
# may never see the emulator show the canvas, so that one method is left to the interpreter.
exec java -XX:CompileCommand=quiet -XX:CompileCommand=exclude,KGame::run -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --resizableDevice 240 320 --quit \
	--appclasspath target/game.jar --propertiesjad target/game.jad "$@" Main
