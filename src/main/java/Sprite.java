/*
 * Loads an animated sprite from a byte stream and draws its frames, plain or mirrored, with MIDP
 * graphics and the Nokia DirectGraphics extension. The constructor reads a header of sprite-wide
 * tags, then one record per frame with its position, frame tags and, where present, image data
 * that it rebuilds into a full PNG before decoding. Frames are held either as one image each or as
 * cells of a single grid sheet, and whether gridSize is null selects the path the loader and draw
 * take. getFrame and draw share one id scheme: 0 draws nothing, a positive id n is frame n − 1,
 * and a negative id is the same frame mirrored. Load progress goes to ResourceManager and ends
 * with endStep.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Returned by getFrame for id 0 and for ids that throw; the same array is returned each time,
     * so a write into it affects every later caller.
     */
    private static final short[]    defaultFrame    = new short[]
    {
        0,
        0,
        0,
        0
    };
    /**
     * One image per frame, or a single grid sheet at index 0 while gridSize is kept.
     */
    private Image                   images[]        = null;
    /**
     * [0, 0, width, height] from the header: the box that mirrored frames are flipped within, and
     * getFrame's answer for a frame without its own rect.
     */
    public short                    frameBounds[]   = null;
    /**
     * Per frame [x, y, width, height], or null when the frame has no position record, no size tag
     * and an image matching frameBounds.
     */
    public short                    frames[][]      = null;
    /**
     * Per frame {centre x, centre y, width, height, half width, half height}, allocated when the
     * first frame that has a box is read.
     */
    private int                     collisionBoxes[][] = null;
    /**
     * The four bytes of sprite tag 1, each read as 0 to 255.
     */
    public int                      defaultCollision[] = null;
    /**
     * Parallel to tagIds: tagData[i] holds the bytes of the entry whose id is tagIds[i], or null
     * for an empty entry.
     */
    public byte                     tagData[][]     = null;
    public byte                     tagIds[]        = null;
    /**
     * Pairs of unsigned bytes from sprite tag 2, tagSize / 2 of them.
     */
    public short                    offsets[][]     = null;
    /**
     * Per frame point lists from frame tag 2, with each coordinate a signed byte.
     */
    private short                   outlines[][][]  = null;
    public int                      frameCount      = 0;
    /**
     * Grid cell width and height from tag 3; set back to null once the sheet has been cut into
     * per-frame images.
     */
    private short                   gridSize[]      = null;
    public byte	                    extraData[]     = null;
    /**
     * Cells per sheet row: sheet width divided by cell width, rounded down.
     */
    private int 					gridColumns;
    /**
     * Fixed bytes placed before and after each image's streamed data so that Image.createImage
     * gets a complete PNG.
     */
    private static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10 };
    private static final byte pngTrailer[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    private static boolean useDirectDraw = true;

    /**
     * Reads, in order: a frame count byte, the frame width and height as big-endian 16-bit values,
     * a sprite tag count, the sprite tags, then one record per frame. Any failure, I/O included,
     * leaves through the catch at the end as an unchecked throw.
     */
    public Sprite(final InputStream in) {
        try {
            this.frameCount = (short)in.read();
            this.frameBounds = new short[] { 0, 0, (short)((in.read() & 0xFF) << 8 | (in.read() & 0xFF)), (short)((in.read() & 0xFF) << 8 | (in.read() & 0xFF)) };
            final short tagCount = (short)in.read();
            byte mergeData[] = null;
            boolean columnsOnly = false;
            for (int i = 0; i < tagCount; ++i) {
                // Progress runs from 0 to 127 over the sprite tags and from 128 to 255 over the
                // frames; each loop runs only with a nonzero count, so its division cannot be by
                // zero.
                ResourceManager.updateProgress((i << 7) / tagCount);
                int tagType;
                int tagSize;
                // A negative tag type means a 16-bit big-endian size follows, otherwise a single
                // size byte; frame tags below use the same rule.
                if ((tagType = (byte)in.read()) < 0) {
                    tagSize = ((in.read() & 0xFF) << 8 | (in.read() & 0xFF));
                }
                else {
                    tagSize = (short)in.read();
                }
                // Tags 1, 3, 5 and -1 read their own fixed or counted fields and ignore tagSize,
                // while tags 2, -2, 7, -7 and unknown types rely on it; the stream stays in step
                // only if each declared size matches what its case reads.
                switch (tagType) {
                case 2: {
                    this.offsets = new short[tagSize / 2][2];
                    for (int j = 0; j < this.offsets.length; ++j) {
                        this.offsets[j][0] = (short)in.read();
                        this.offsets[j][1] = (short)in.read();
                    }
                    break;
                }
                case 1: {
                    this.defaultCollision = new int[] { in.read() & 0xFF, in.read() & 0xFF, in.read() & 0xFF, in.read() & 0xFF };
                    break;
                }
                case -1: {
                    final short tagDataCount = (short)in.read();
                    this.tagIds = new byte[tagDataCount];
                    this.tagData = new byte[tagDataCount][];
                    for (int j = 0; j < tagDataCount; ++j) {
                        this.tagIds[j] = (byte)in.read();
                        // Entry length is one byte; a length of 0 stores null.
                        if ((tagSize = (short)in.read()) > 0) {
                            FontRenderer.readFully(in, this.tagData[j] = new byte[tagSize], 0, this.tagData[j].length);
                        }
                        else {
                            this.tagData[j] = null;
                        }
                    }
                    break;
                }
                case -2: {
                    // Merge data is kept only locally and is spliced into every PNG rebuilt below,
                    // right after its first 25 streamed bytes.
                    FontRenderer.readFully(in, mergeData = new byte[tagSize], 0, mergeData.length);
                    break;
                }
                case 3: {
                    this.gridSize = new short[2];
                    this.gridSize[0] = (short)in.read();
                    this.gridSize[1] = (short)in.read();
                    break;
                }
                case 5: {
                    // Tag 5 makes the loader cut a grid sheet into one image per frame instead of
                    // drawing regions from the sheet.
                    columnsOnly = true;
                    break;
                }
                case 7:
                case -7: {
                    System.out.println("KSprite.KSprite(): data!");
                    this.extraData = new byte[tagSize];
                    System.out.println("KSprite.KSprite(): chunkSize=" + tagSize);
                    FontRenderer.readFully(in, this.extraData, 0, this.extraData.length);
                    break;
                }
                default: {
                    FontRenderer.skipFully(in, tagSize);
                    break;
                }
                }
            }
            // One slot per frame, or a single slot for a grid sheet that stays whole.
            this.images = new Image[(this.gridSize == null || columnsOnly) ? this.frameCount : 1];
            this.frames = new short[this.frameCount][];
            for (int id = 0; id < this.frames.length; ++id) {
                this.frames[id] = null;
            }
            for (int id = 0; id < this.frameCount; ++id) {
                ResourceManager.updateProgress(128 + (id << 7) / this.frameCount);
                final short x = (short)in.read();
                final short y = (short)in.read();
                // A nonzero x or y gives the frame its own rect, whose size comes from tag 4 or
                // from the frame's image.
                if ((x | y) != 0x0) {
                    this.frames[id] = new short[] { x, y, 0, 0 };
                }
                int[] collision = null;
                final short frameTagCount = (short)in.read();
                int tagIndex = 0;
                while (tagIndex < frameTagCount) {
                    int frameType;
                    int frameSize;
                    if ((frameType = (byte)in.read()) < 0) {
                        frameSize = ((in.read() & 0xFF) << 8 | (in.read() & 0xFF));
                    }
                    else {
                        frameSize = (short)in.read();
                    }
                    switch (frameType) {
                    case 1: {
                        // Frame tag 1 holds left, top, width and height bytes, stored as centre,
                        // size and half size; the type and size variables are reused for left and
                        // top. Example: 10, 20, 8, 6 gives {14, 23, 8, 6, 4, 3}.
                        frameType = (in.read() & 0xFF);
                        frameSize = (in.read() & 0xFF);
                        final int frameW = in.read() & 0xFF;
                        final int frameH = in.read() & 0xFF;
                        collision = new int[] { frameType + (frameW >> 1), frameSize + (frameH >> 1), frameW, frameH, frameW >> 1, frameH >> 1 };
                        break;
                    }
                    case 4: {
                        final short width = (short)in.read();
                        final short height = (short)in.read();
                        // A size with no position record makes a rect at 0, 0.
                        if (this.frames[id] == null) {
                            this.frames[id] = new short[] { 0, 0, width, height };
                            break;
                        }
                        frames[id][2] = width;
                        frames[id][3] = height;
                        break;
                    }
                    case 2: {
                        final short[][] outline = new short[frameSize / 2][2];
                        for (int j = 0; j < outline.length; ++j) {
                            // Casting to byte makes each coordinate signed, from −128 to 127.
                            outline[j][0] = (byte)in.read();
                            outline[j][1] = (byte)in.read();
                        }
                        if (this.outlines == null) {
                            this.outlines = new short[this.frameCount][][];
                            for (int j = 0; j < this.outlines.length; ++j) {
                                this.outlines[id] = null;
                            }
                        }
                        this.outlines[id] = outline;
                        break;
                    }
                    default: {
                        FontRenderer.skipFully(in, frameSize);
                        break;
                    }
                    }
                    ++tagIndex;
                }
                if (collision != null) {
                    if (collisionBoxes == null) {
                        collisionBoxes = new int[frameCount][];
                        for (int m=0; m<frameCount; m++)
                            collisionBoxes[m] = null;
                    }
                    collisionBoxes[id] = collision;
                }
                // Without a grid every frame carries image data; with a grid only frame 0 does,
                // and it becomes the shared sheet.
                if (this.gridSize == null || id == 0) {
                    // Rebuild a complete PNG: signature, header chunk, optional shared chunk data, rest of the image, IEND trailer
                    final int dataSize = (((in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | (in.read() & 0xFF)));
                    // Buffer size is signature + dataSize + trailer + merge data; dataSize 300
                    // with 50 merge bytes gives 8 + 300 + 12 + 50 = 370.
                    final byte bitData[] = new byte[dataSize + Sprite.pngSignature.length + Sprite.pngTrailer.length + ((mergeData != null) ? mergeData.length : 0)];
                    System.arraycopy(Sprite.pngSignature, 0, bitData, 0, Sprite.pngSignature.length);
                    int offset = Sprite.pngSignature.length;
                    System.out.println("stream: " + in + " data: " + bitData);
                    // The first 25 streamed bytes go right after the signature, so merge data
                    // lands between them and the rest; dataSize counts both streamed parts but not
                    // the merge data.
                    FontRenderer.readFully(in, bitData, offset, 25);
                    offset += 25;
                    if (mergeData != null) {
                        System.arraycopy(mergeData, 0, bitData, offset, mergeData.length);
                        offset += mergeData.length;
                    }
                    FontRenderer.readFully(in, bitData, offset, dataSize - 25);
                    offset += dataSize - 25;
                    System.arraycopy(Sprite.pngTrailer, 0, bitData, offset, Sprite.pngTrailer.length);
                    this.images[id] = Image.createImage(bitData, 0, bitData.length);
                    // Without a grid, the frame takes its width and height from the decoded image
                    // whenever it already has a rect or the image differs from frameBounds, which
                    // overrides any size from tag 4. A frame with no rect whose image matches
                    // frameBounds stays null and later resolves to frameBounds.
                    if (this.gridSize == null && (this.frames[id] != null || this.images[id].getWidth() != this.frameBounds[2] || this.images[id].getHeight() != this.frameBounds[3])) {
                        if (this.frames[id] == null) {
                            this.frames[id] = new short[] { 0, 0, (short)this.images[id].getWidth(), (short)this.images[id].getHeight() };
                        }
                        else {
                            this.frames[id][2] = (short)this.images[id].getWidth();
                            this.frames[id][3] = (short)this.images[id].getHeight();
                        }
                    }
                }
            }
            if (this.gridSize != null) {
                // Example: a 128-pixel-wide sheet with 32-pixel cells has 4 columns, so frame
                // index 5 sits at column 1, row 1, source (32, 32).
                this.gridColumns = this.images[0].getWidth() / this.gridSize[0];
                if (columnsOnly) {
                    final Image srcImage = this.images[0];
                    // Each cut uses the frame's own width and height, so every frame needs a rect
                    // here, from a position record or tag 4.
                    for (int id = 0; id < this.frameCount; ++id) {
                        int xpos = id % gridColumns * gridSize[0];
                        int ypos = id / gridColumns * gridSize[1];
                        images[id] = Image.createImage(srcImage, xpos, ypos, frames[id][2], frames[id][3], 0);
                    }
                    // With gridSize cleared, draw uses the per-image paths from now on.
                    this.gridSize = null;
                }
            }
            ResourceManager.endStep();
        } catch (Throwable t) {
            // Every failure, checked or not, passes through rethrow unchanged and leaves the
            // constructor unchecked.
            throw rethrow(t);
        }
    }
    
    /**
     * Drops the image references but keeps the array and all frame data.
     */
    public final void releaseImages() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }
        }
    }
    
    /**
     * Maps a frame id to [x, y, w, h], and returns null when KGame.checkFailedB() is true. Id 0
     * and any out-of-range id give defaultFrame, and a frame without its own data gives
     * frameBounds. Example: ids 3 and -3 both give frames[2].
     */
    final short[] getFrame(int id) {
        if (KGame.checkFailedB())
            return null;
        try {
        if (id == 0) {
            return Sprite.defaultFrame;
        }
        if (id < 0) {
            id = -id;
        }
        // Turns the 1-based id into an array index; an index past the array throws and is handled
        // by the catch below.
        --id;
        if (this.frames == null || this.frames[id] == null) {
            return this.frameBounds;
        }
        return this.frames[id];
        }
        catch (Exception e) {}
        return Sprite.defaultFrame;
    }
    
    /**
     * Draws frame id with the top-left corner of frameBounds at (x, y); a negative id toggles
     * flipped. A mirrored frame is placed at x + frameBounds width − (frame x + frame width), so
     * it keeps its place inside the mirrored box.
     */
    public final void draw(final Graphics g, final int x, final int y, final int id, boolean flipped) {
        // The flag is never cleared in this class, so only a grid kept as one sheet takes the
        // second path below, which cuts its frames out of that sheet.
        if (Sprite.useDirectDraw && this.gridSize == null) {
            if (id != 0) {
                final short[] rect = this.getFrame(id);
                int index;
                if (id < 0) {
                    flipped = !flipped;
                    index = -id - 1;
                }
                else {
                    index = id - 1;
                }
                if (flipped) {
                    final int tx = g.getTranslateX();
                    final int ty = g.getTranslateY();
                    final int cx = g.getClipX();
                    final int cy = g.getClipY();
                    final int cw = g.getClipWidth();
                    final int ch = g.getClipHeight();
                    // Removes the translation and shifts the clip by the same amount. The clip
                    // then covers the same screen area while the DirectGraphics call uses absolute
                    // coordinates. Both are put back after the call.
                    g.translate(-tx, -ty);
                    g.setClip(cx + tx, cy + ty, cw, ch);
                    // The x position mirrors the frame inside frameBounds: with width 32, x offset
                    // 4 and frame width 20, the frame is drawn at x + 8.
                    DirectUtils.getDirectGraphics(g).drawImage(this.images[index], x + (this.frameBounds[2] - (rect[0] + rect[2])) + tx, y + rect[1] + ty, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    g.translate(tx, ty);
                    g.setClip(cx, cy, cw, ch);
                }
                else {
                    // An unflipped frame is offset by its own x and y inside the box; anchor 0 is
                    // treated by MIDP as TOP | LEFT.
                    g.drawImage(this.images[index], x + rect[0], y + rect[1], 0);
                }
            }
            return;
        }
        if (id != 0) {
            final short[] rect = getFrame(id);
            int index;
            if (id < 0) {
                flipped = !flipped;
                index = -id - 1;
            }
            else {
                index = id - 1;
            }
            if (this.gridSize == null) {
                if (flipped) {
                    // Transform 2 is the MIDP mirror transform, and the region is the whole
                    // per-frame image, from 0, 0.
                    g.drawRegion(this.images[index], 0, 0, rect[2], rect[3], 2, (x + (this.frameBounds[2] - (rect[0] + rect[2]))), (y + rect[1]), 0);
                }
                else {
                    g.drawImage(this.images[index], x + rect[0], y + rect[1], 0);
                }
            }
            else {
                // Cells run left to right, then top to bottom; the cell's corner is the source
                // origin and the frame's width and height give the region size.
                final int row = index / this.gridColumns;
                final int column = index - row * this.gridColumns;
                final int srcx = column * this.gridSize[0];
                final int srcy = row * this.gridSize[1];
                int trans = 0;
                int xpos;
                if (flipped) {
                    xpos = x + (this.frameBounds[2] - (rect[0] + rect[2]));
                    trans = 2;
                }
                else {
                    xpos = x + rect[0];
                }
                g.drawRegion(this.images[0], srcx, srcy, rect[2], rect[3], trans, xpos, y + rect[1], 0);
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so no throws clause is needed while
        // any Throwable passes through unchanged; the method never returns, and the throw at the
        // call site only satisfies flow analysis.
        throw (T) thrown;
    }
}
