/**
 * Fixed-point arithmetic with 12 fractional bits, so 4096 stands for 1.0. It covers decimal string
 * parsing, multiply, divide, absolute value, a Newton square root, and asin and atan built on that
 * square root; every method is static and works on plain ints.
 */
public class FixedMath
{
    public static int DEFAULT_SCALE;
    private static int[] SCALE_TABLE;

    static
    {
        SCALE_TABLE = new int[] { 4096, 11134, 30266, 82270, 223636 };
        DEFAULT_SCALE = SCALE_TABLE[1];
    }

    public static int parseFixed(String parseNumber)
    {
        boolean isNeg = parseNumber.charAt(0) == '-';
        int dotIndex = parseNumber.indexOf('.');
        // "-1" makes the fraction term zero when there is no decimal point
        String decPart = "-1";
        int numLength;
        if (dotIndex >= 0)
        {
            String rawDecimal = parseNumber.substring(dotIndex + 1, parseNumber.length());
            // Pads the fraction with zeros to exactly four digits and cuts longer ones, so "1.25"
            // gives 2500.
            for (decPart = rawDecimal; decPart.length() < 4; decPart = decPart + "0");
            if (decPart.length() > 4) decPart = decPart.substring(0, 4);
            numLength = dotIndex;
        }
        else
        {
            numLength = parseNumber.length();
        }
        // A bare sign or a leading dot, as in "-.5" or ".5", leaves an empty integer part, which
        // is taken as 0.
        int intValue = ((isNeg ? 1 : 0) == numLength)? 0 : Integer.parseInt(parseNumber.substring((isNeg ? 1 : 0), numLength));
        // The four fraction digits are scaled to 1/4096 units: for "1.5" the fraction is 5000, and
        // (5001 << 12) / 10000 = 2048, so the result is 4096 + 2048 = 6144.
        intValue = (intValue << 12) + (Integer.parseInt(decPart) + 1 << 12) / 10000;
        if (isNeg) intValue = -intValue;
        return intValue;
    }

    public static int mul(int a, int b)
    {
        // Widening to long keeps the full product before 12 of its fractional bits are dropped.
        return (int)(((long)a * b) >> 12);
    }

    public static int div(int a, int b)
    {
        // Division by zero yields 0 instead of throwing.
        if (b == 0) return 0;
        // Shifting the dividend left 24 and the quotient right 12 yields a*4096/b while keeping
        // extra precision in the quotient.
        return (int)((((long)a << 24) / b) >> 12);
    }

    public static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    public static int newtonSqrt(int value, int iterations)
    {
        if (value < 0 || value == 0)
        {
            return 0;
        }
        // Starts from the average of value and 1.0; for 4096 the guess is already 4096, and div
        // keeps it there on every step.
        int guess = value + 4096 >> 1;
        for (int iter = 0; iter < iterations; iter++)
        {
            guess = guess + div(value, guess) >> 1;
        }

        if (guess < 0)
        {
            return 0;
        }
        return guess;
    }

    public static int sqrt(int value)
    {
        return newtonSqrt(value, 16);
    }

    public static int asinFixed(int value)
    {
        // Inputs outside [-1.0, 1.0] return 0; negative inputs are solved as positive and the sign
        // is put back at the end.
        if (abs(value) > 4096)
        {
            return 0;
        }
        boolean negative = value < 0;
        if (value < 0)
        {
            value = -value;
        }
        int poly = mul(mul(mul(mul(35, value) - 146, value) + 347, value) - 877, value) + 6434;
        // For an input of 0 the polynomial evaluates to 6434 and the square root to 4096, so the
        // result is 0.
        int result = 6434 - mul(sqrt(4096 - value), poly);
        return negative ? -result : result;
    }

    public static int atanFixed(int value)
    {
        // Uses atan(v) = asin(v / sqrt(1 + v*v)), with 4096 as 1.0.
        return asinFixed(div(value, sqrt(4096 + mul(value, value))));
    }

}
