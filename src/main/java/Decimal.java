/**
 * Represents a signed decimal number as mantissa × 10^exponent in two longs, and gives up low
 * digits to keep range. Before each operation it aligns or shrinks the mantissas so the long
 * result cannot overflow, dividing a mantissa by 10 and raising its exponent where needed. Add and
 * the comparisons share one alignment scheme, multiply shrinks the larger factor, and divide
 * builds its quotient digit by digit. A special NaN value, with both fields at Long.MAX_VALUE,
 * comes from division by zero or from an addition that still overflows after rescaling. atan and
 * atan2 combine these operations to give angles in radians. Results are new objects, but multiply
 * and toString can rewrite the fields of the objects they are called with.
 */
public final class Decimal
{
    /**
     * Undefined-result marker, recognised only when both fields equal Long.MAX_VALUE; operations
     * hand out copies of it, never this instance.
     */
    private static final Decimal NAN             = new Decimal( Long.MAX_VALUE, Long.MAX_VALUE );
    /**
     * Holds 19 significant digits at exponent -18; atan uses it to reduce its argument.
     */
    private static       Decimal SQRT3           = new Decimal( 1732050807568877294L, -18L );
    /**
     * Has 19 digits at exponent -18 when the class loads, and the fractions in the static block
     * are derived from that full form.
     */
    public  static final Decimal PI              = new Decimal( 3141592653589793238L, -18L );
    /**
     * Reference values for the zero and one shortcuts in add, multiply and divide; a shortcut
     * result is always a copy, not these objects.
     */
    private static       Decimal ZERO            = new Decimal();
    private static       Decimal ONE             = new Decimal( 1L );
    private static       Decimal HALF_PI;
    private static       Decimal PI_OVER_6;
    private static       Decimal PI_OVER_12;
    public  static final Decimal TWO_PI;

    /**
     * The value is mantissa × 10^exponent; the two-argument and copy constructors store a zero
     * mantissa with exponent 0, and equalTo treats any two zero mantissas as equal.
     */
    public  long                 mantissa;
    public  long                 exponent;
    /**
     * Long.MAX_VALUE / 100, truncated: a mantissa below it in magnitude can be multiplied by 10
     * without overflow, which is the test every alignment loop makes before scaling up.
     */
    private long                 precision       = 92233720368547758L;
    
    static {
        // Every fraction here is computed before the last statement of the block changes PI, so
        // each one uses the full 19-digit PI. Example: 3141592653589793238 / 2 divides exactly,
        // giving 1570796326794896619 at exponent -18.
        Decimal.HALF_PI = Decimal.PI.divideLong(2L);
        // PI_OVER_6 is HALF_PI / 3 and PI_OVER_12 is half of that; the nested assignment sets
        // PI_OVER_6 before PI_OVER_12 is derived from it.
        PI_OVER_12 = (PI_OVER_6 = HALF_PI.divideLong(3L)).divideLong(2L);
        // Long.MAX_VALUE / 2 exceeds PI's mantissa, so multiply shrinks neither operand and TWO_PI
        // keeps all 19 digits.
        TWO_PI = PI.multiplyLong(2L);
        // The product is unused; multiply shrinks its operands in place, so this drops PI's last
        // digit.
        PI.multiplyLong(4L);
    }
    
    public Decimal() {
        this.exponent = 0L;
        this.mantissa = 0L;
    }
    
    public Decimal(final long mantissa) {
        this.mantissa = mantissa;
        this.exponent = 0L;
    }

    /**
     * Forcing exponent 0 for a zero mantissa gives all zeros one stored form.
     */
    private Decimal(final long mantissa, final long exponent) {
        this.mantissa = mantissa;
        if (this.mantissa == 0L) {
            this.exponent = 0L;
            return;
        }
        this.exponent = exponent;
    }
    
    public Decimal(final Decimal decimal) {
        this.mantissa = decimal.mantissa;
        if (this.mantissa == 0L) {
            this.exponent = 0L;
            return;
        }
        this.exponent = decimal.exponent;
    }
    
    /**
     * Renders plain decimal or E notation after normalizing this object, which changes its fields
     * but not its value. Examples: (12345, -2) gives 123.45, (5, -3) gives 0.005, (12, 3) gives
     * 12000 and (1234567, 0) gives 1.234567E6.
     */
    public final String toString() {
        if ((this.mantissa == NAN.mantissa && this.exponent == NAN.exponent)) {
            return "NaN";
        }
        this.normalize();
        String string = new Long(this.mantissa).toString();
        int n = string.length();
        boolean negative = false;
        // The sign is stripped so that the digit count covers only the magnitude, and it is put
        // back in front at the end.
        if (this.mantissa < 0L) {
            negative = true;
            string = string.substring(1, n);
            --n;
        }
        final StringBuffer sb = new StringBuffer();
        if (this.exponent < 0L) {
            final int n2;
            // If |exponent| is below the digit count, the point falls inside the digits; otherwise
            // zeros go in front until |exponent| digits follow the point.
            if ((n2 = (int)Math.abs(this.exponent)) < n) {
                sb.append(string.substring(0, n - n2));
                sb.append(".");
                sb.append(string.substring(n - n2));
            }
            else {
                sb.append(string);
                for (int i = 0; i < n2 - n; ++i) {
                    sb.insert(0, "0");
                }
                sb.insert(0, "0.");
            }
        }
        else if (n + this.exponent > 6L) {
            sb.append(string.charAt(0));
            if (string.length() > 1) {
                sb.append(".");
                sb.append(string.substring(1));
            }
            else {
                sb.append(".0");
            }
            sb.append("E" + (n - 1 + this.exponent));
        }
        else {
            sb.append(string);
            for (int j = 0; j < this.exponent; ++j) {
                sb.append("0");
            }
        }
        string = sb.toString();
        if (negative) {
            string = "-" + string;
        }
        return string;
    }
    
    /**
     * Brings both operands to one exponent on local copies, then adds the mantissas; the sum is
     * not normalized.
     */
    public final Decimal add(final Decimal decimal) {
        // Returns null when KGame.checkFailedB() is true. Adding zero returns a copy.
        if (KGame.checkFailedB())
            return null;
        if (decimal.equalTo(ZERO)) {
            return new Decimal(this);
        }
        long exponent = this.exponent;
        long exponent2 = decimal.exponent;
        long mantissa = this.mantissa;
        long mantissa2 = decimal.mantissa;
        // Aligns the exponents by scaling the mantissa with the larger exponent up while it stays
        // below precision, and otherwise drops a digit from the other one. Example: (5, 2) + (3,
        // 0) becomes 500 + 3 at exponent 0. A mantissa dropped to 0 takes the other exponent at
        // once, so a NaN operand, with its exponent of Long.MAX_VALUE, does not loop for ever.
        while (exponent != exponent2) {
            if (exponent > exponent2) {
                if (Math.abs(mantissa) < this.precision) {
                    mantissa *= 10L;
                    --exponent;
                }
                else {
                    mantissa2 /= 10L;
                    ++exponent2;
                    if (mantissa2 == 0L)
                        exponent2 = exponent;
                }
            }
            else if (exponent < exponent2) {
                if (Math.abs(mantissa2) < this.precision) {
                    mantissa2 *= 10L;
                    --exponent2;
                }
                else {
                    mantissa /= 10L;
                    ++exponent;
                    if (mantissa == 0L)
                        exponent = exponent2;
                }
            }
        }
        // If the sum would overflow, both mantissas lose a digit and the shared exponent rises by
        // one. Example: 6000000000000000000 + 5000000000000000000 at exponent 0 becomes
        // 600000000000000000 + 500000000000000000 at exponent 1, that is 1.1 × 10^19.
        if ((mantissa > 0L && mantissa2 > Long.MAX_VALUE - mantissa) || (mantissa < 0L && mantissa2 < Long.MIN_VALUE - mantissa)) {
            mantissa /= 10L;
            ++exponent;
            mantissa2 /= 10L;
        }
        // An overflow that remains after this one rescale gives a NaN copy.
        if (mantissa > 0L && mantissa2 > Long.MAX_VALUE - mantissa) {
            return new Decimal(Decimal.NAN);
        }
        if (mantissa < 0L && mantissa2 < Long.MIN_VALUE - mantissa) {
            return new Decimal(Decimal.NAN);
        }
        return new Decimal(mantissa + mantissa2, exponent);
    }
    
    /**
     * Adds a new object holding the negated mantissa, so the argument itself is left unchanged;
     * subtracting zero returns a copy.
     */
    private Decimal subtract(final Decimal decimal) {
        if (decimal.equalTo(Decimal.ZERO)) {
            return new Decimal(this.mantissa, this.exponent);
        }
        return this.add(new Decimal(-decimal.mantissa, decimal.exponent));
    }

    /**
     * Wraps n as (n, 0) in a fresh object, but multiply can still shrink this object's own
     * mantissa.
     */
    public final Decimal multiplyLong(final long n) {
        return this.multiply(new Decimal(n, 0L));
    }
    
    /**
     * Multiplies the mantissas and adds the exponents once the product fits in a long. It works
     * directly on the fields of this object and of the argument, so either may come back with
     * fewer digits and a higher exponent; the signs are removed for the fit test and restored
     * afterwards.
     */
    private Decimal multiply(final Decimal decimal) {
        if (decimal.equalTo(ZERO) || this.equalTo(ZERO)) {
            return new Decimal(ZERO);
        }
        if (decimal.equalTo(ONE)) {
            return new Decimal(this);
        }
        final boolean negative = this.mantissa < 0L;
        if (negative) {
            this.mantissa = -this.mantissa;
        }
        final boolean otherNegative = decimal.mantissa < 0L;
        if (otherNegative) {
            decimal.mantissa = -decimal.mantissa;
        }
        // Drops digits from the larger magnitude until Long.MAX_VALUE divided by the smaller is at
        // least the larger, which guarantees the product fits. Example: 10^10 × 10^10 shrinks each
        // factor once, to 10^9 at exponent 1, and gives 10^18 at exponent 2.
        while (true) {
            if (decimal.mantissa > this.mantissa) {
                if (Long.MAX_VALUE / this.mantissa < decimal.mantissa) {
                    decimal.mantissa /= 10L;
                    ++decimal.exponent;
                    continue;
                }
            }
            else if (Long.MAX_VALUE / decimal.mantissa < this.mantissa) {
                this.mantissa /= 10L;
                ++this.exponent;
                continue;
            }
            break;
        }
        // The signs are restored before multiplying so the product's sign follows the usual rule;
        // the operands keep their shrunk magnitudes.
        if (negative) {
            this.mantissa = -this.mantissa;
        }
        if (otherNegative) {
            decimal.mantissa = -decimal.mantissa;
        }
        return new Decimal(this.mantissa * decimal.mantissa, this.exponent + decimal.exponent);
    }
    
    /**
     * Wraps n as (n, 0); divide changes neither operand.
     */
    public final Decimal divideLong(final long n) {
        return this.divide(new Decimal(n, 0L));
    }

    /**
     * Long division: each pass adds the integer quotient of the remainder to the running quotient,
     * then scales the remainder by 10, or drops a digit from the divisor when the remainder is too
     * large, and shifts the quotient one digit left. It stops when the remainder is zero or the
     * quotient passes Long.MAX_VALUE / 10, and normalizes the result.
     */
    public final Decimal divide(final Decimal decimal) {
        if (decimal.equalTo(ONE)) {
            return new Decimal(this);
        }
        long n = 0L;
        long exponent = this.exponent;
        long exponent2 = decimal.exponent;
        long mantissa2;
        // A zero divisor gives a NaN copy, and it is checked before the zero dividend, so 0 / 0 is
        // NaN too.
        if ((mantissa2 = decimal.mantissa) == 0L) {
            return new Decimal(Decimal.NAN);
        }
        long mantissa3;
        if ((mantissa3 = this.mantissa) == 0L) {
            return new Decimal(ZERO);
        }
        long n2;
        while (true) {
            n2 = n + mantissa3 / mantissa2;
            // Example: 1 / 3 gives quotients 0, 3, 33 and so on, one exponent lower each pass, and
            // stops at nineteen threes, 3333333333333333333 × 10^-19, the first quotient above the
            // limit.
            if ((mantissa3 %= mantissa2) == 0L || Math.abs(n2) > 922337203685477580L) {
                break;
            }
            // A remainder above Long.MAX_VALUE / 10 cannot take another factor of 10, so the
            // divisor loses a digit instead, which shifts the quotient scale by the same amount.
            if (Math.abs(mantissa3) > 922337203685477580L) {
                mantissa2 /= 10L;
                ++exponent2;
            }
            else {
                mantissa3 *= 10L;
                --exponent;
            }
            n = n2 * 10L;
        }
        final Decimal quotient = new Decimal(n2, exponent - exponent2);
        quotient.normalize();
        return quotient;
    }
    
    /**
     * Moves trailing zero digits into the exponent, so (1500, 0) becomes (15, 2); zero returns at
     * once, since the loop would never end on it.
     */
    private void normalize() {
        if (this.mantissa == 0L) {
            return;
        }
        while (this.mantissa % 10L == 0L) {
            this.mantissa /= 10L;
            ++this.exponent;
        }
    }
    
    /**
     * Aligns local copies the same way add does, then compares the mantissas; digits dropped from
     * the side with the smaller exponent can make very close values compare as not greater.
     */
    public final boolean greaterThan(final Decimal decimal) {
        long exponent = this.exponent;
        long exponent2 = decimal.exponent;
        long mantissa = this.mantissa;
        long mantissa2 = decimal.mantissa;
        while (exponent != exponent2) {
            if (exponent > exponent2) {
                if (Math.abs(mantissa) < this.precision) {
                    mantissa *= 10L;
                    --exponent;
                }
                else {
                    mantissa2 /= 10L;
                    ++exponent2;
                    if (mantissa2 == 0L)
                        exponent2 = exponent;
                }
            }
            else if (exponent < exponent2) {
                if (Math.abs(mantissa2) < this.precision) {
                    mantissa2 *= 10L;
                    --exponent2;
                }
                else {
                    mantissa /= 10L;
                    ++exponent;
                    if (mantissa == 0L)
                        exponent = exponent2;
                }
            }
        }
        return mantissa > mantissa2;
    }
    
    public final boolean isNegative() {
        return this.lessThan(new Decimal(0L, 0L));
    }
    
    /**
     * Uses the same alignment as greaterThan, with the opposite comparison.
     */
    private boolean lessThan(final Decimal decimal) {
        long exponent = this.exponent;
        long exponent2 = decimal.exponent;
        long mantissa = this.mantissa;
        long mantissa2 = decimal.mantissa;
        while (exponent != exponent2) {
            if (exponent > exponent2) {
                if (Math.abs(mantissa) < this.precision) {
                    mantissa *= 10L;
                    --exponent;
                }
                else {
                    mantissa2 /= 10L;
                    ++exponent2;
                    if (mantissa2 == 0L)
                        exponent2 = exponent;
                }
            }
            else if (exponent < exponent2) {
                if (Math.abs(mantissa2) < this.precision) {
                    mantissa2 *= 10L;
                    --exponent2;
                }
                else {
                    mantissa /= 10L;
                    ++exponent;
                    if (mantissa == 0L)
                        exponent = exponent2;
                }
            }
        }
        return mantissa < mantissa2;
    }
    
    /**
     * Equal fields, or two zero mantissas, return true at once, and exponents more than 20 apart
     * return false. Otherwise the values are aligned as in the other comparisons: (5, 1) and (50,
     * 0) both become 50 at exponent 0 and compare equal.
     */
    public final boolean equalTo(final Decimal decimal) {
        long exponent = this.exponent;
        long exponent2 = decimal.exponent;
        long mantissa = this.mantissa;
        long mantissa2 = decimal.mantissa;
        if ((mantissa == 0L && mantissa2 == 0L) || (mantissa == mantissa2 && exponent == exponent2)) {
            return true;
        }
        final long n;
        if ((n = exponent - exponent2) < -20L || n > 20L) {
            return false;
        }
        while (exponent != exponent2) {
            if (exponent > exponent2) {
                if (Math.abs(mantissa) < this.precision) {
                    mantissa *= 10L;
                    --exponent;
                }
                else {
                    mantissa2 /= 10L;
                    ++exponent2;
                }
            }
            else if (exponent < exponent2) {
                if (Math.abs(mantissa2) < this.precision) {
                    mantissa2 *= 10L;
                    --exponent2;
                }
                else {
                    mantissa /= 10L;
                    ++exponent;
                }
            }
        }
        return mantissa == mantissa2;
    }
    
    private Decimal negate() {
        return new Decimal(-this.mantissa, this.exponent);
    }
    
    /**
     * Arctangent, in radians. The function is odd in its argument. An argument above one is
     * replaced by its reciprocal, and the result is then subtracted from HALF_PI.
     */
    private static Decimal atan(Decimal decimal) {
        boolean negative = false;
        boolean inverted = false;
        int n = 0;
        if (decimal.lessThan(Decimal.ZERO)) {
            decimal = decimal.negate();
            negative = true;
        }
        if (decimal.greaterThan(Decimal.ONE)) {
            decimal = Decimal.ONE.divide(decimal);
            inverted = true;
        }
        // Reduce the argument until it is no larger than PI / 12
        while (decimal.greaterThan(Decimal.PI_OVER_12)) {
            ++n;
            // Each pass replaces x by (x·SQRT3 − 1) / (x + SQRT3), the tangent of atan(x) − PI/6,
            // and n counts the passes so that the same number of PI/6 steps can be added back.
            final Decimal inverse = Decimal.ONE.divide(decimal.add(Decimal.SQRT3));
            decimal = decimal.multiply(Decimal.SQRT3).subtract(Decimal.ONE).multiply(inverse);
        }
        // On the reduced argument, which is at most PI_OVER_12, a fixed rational expression in x
        // squared, multiplied by x, gives the arctangent.
        final Decimal multiply = decimal.multiply(decimal);
        decimal = new Decimal(55913709L, -8L).divide(multiply.add(new Decimal(14087812L, -7L))).add(new Decimal(60310579L, -8L)).subtract(multiply.multiply(new Decimal(5160454L, -8L))).multiply(decimal);
        // Undoes the reduction by adding PI/6 once for each pass.
        for (int i = n; i > 0; --i) {
            decimal = decimal.add(Decimal.PI_OVER_6);
        }
        if (inverted) {
            decimal = Decimal.HALF_PI.subtract(decimal);
        }
        if (negative) {
            decimal = decimal.negate();
        }
        return decimal;
    }
    
    /**
     * Returns the angle of the point (x, y), from -PI to PI. x > 0 gives atan(y / x), x < 0 shifts
     * that by PI, and x == 0 gives ±HALF_PI. Both zero gives zero. Example: atan2(1, -1) is
     * PI − atan(1).
     */
    public static Decimal atan2(final Decimal y, final Decimal x) {
        if (y.equalTo(ZERO) && x.equalTo(ZERO)) {
            return new Decimal(ZERO);
        }
        if (x.greaterThan(ZERO)) {
            return atan(y.divide(x));
        }
        if (x.lessThan(ZERO)) {
            if (y.lessThan(ZERO)) {
                // Both negative: y / x is positive and the result is −(PI − atan(y / x)); y = x =
                // −1 gives −(PI − PI/4).
                return PI.subtract(atan(y.divide(x))).negate();
            }
            // y zero or positive with x negative: y / x ≤ 0, so its negation goes into atan and
            // the angle lands between HALF_PI and PI.
            return PI.subtract(atan(y.divide(x).negate()));
        }
        else {
            if (y.lessThan(ZERO)) {
                return HALF_PI.negate();
            }
            return new Decimal(HALF_PI);
        }
    }
}
