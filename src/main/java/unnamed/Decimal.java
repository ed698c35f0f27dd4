package unnamed;

/** <p>Decimal maths package. The decimal numbers are represented as two long integers: <i>mantissa</i> and <i>exponent</i>.
 *
 *  <p> Mantissa is the number containing all the digits of the decimal number.
 *  Exponent tells the power of ten by which the mantissa must be multiplied.
 *
 *  <p>For example, the number pi (3.14159..) is represented by:
 *  <pre>
 *     mantissa = 314159,
 *     exponent = -5.
 *  </pre>
 *
 */

public final class Decimal
{
 // ****************************************************************************
 // CONSTANTS
 // ****************************************************************************

  /** A decimal number representing not a number. Mantissa and exponent are both <i>Long.MAX_VALUE</i>. */
  private static final Decimal NAN = new Decimal( Long.MAX_VALUE,
                                                  Long.MAX_VALUE );

  /** A decimal number representing zero. Mantissa 0, exponent 0. */
  public static final Decimal ZERO = new Decimal();

  /** A decimal number representing one. Mantissa 1, exponent 0. */
  public static final Decimal ONE  = new Decimal( 1 );

  // ****************************************************************************
 // PUBLIC VARIABLES
 // ****************************************************************************

  /** The mantissa field containing the digits of the decimal number. */
  public long mantissa;

  /** <p> The exponent field tells the power of ten by which the mantissa 
   *  must be multiplied. </p> 
   *  
   *  <p> <b>NOTE:</b> 0 mantissa always means 0 exponent. </p>
   */
  public long exponent;

  /** The precision of comparison. Mantissas smaller than this
   *  can be multiplied by ten without overflow. */
  private long precision = 92233720368547758L;

  // ****************************************************************************
 // CONSTRUCTORS
 // ****************************************************************************

  /** Creates a Decimal object representing the number zero. */
  public Decimal()
  {
    exponent = 0L;
    mantissa = 0L;
  }

  // ****************************************************************************

  /** Constructs a Decimal representing an integer.
   *  @param mant Mantissa of this Decimal (no decimal point).
   */
  private Decimal( long mant )
  {
    mantissa = mant;
    exponent = 0L;
  }

  // ****************************************************************************

  /** <p> Constructs a Decimal with the values of <i>mantissa</i> and <i>exponent</i>
   *  as parameters, given in the same causal relationship: <i>mantissa&nbsp;*&nbsp;10^exponent</i> .
   *  Note, that this constructor <b>is not suitable</b> for creating a Decimal given in
   *  scientific notation (like 5.345E7). For this, use the constructor receiving a String.
   *  @param mant Mantissa of the Decimal.
   *  @param exp Exponent of the Decimal.
   */
  public Decimal( long mant, long exp )
  {
    mantissa = mant;
    // A zero mantissa always gets exponent 0, so every zero has the same fields and compares equal
    // to ZERO field by field.
    exponent = mantissa == 0L ? 0L : exp;
  }

  // ****************************************************************************

  /** <p> Creates a Decimal from a String, given in scientific notation (5.345E7) or normal form.
   *  The String <b>must not</b> contain any other characters than the ones included in
   *  the scientific decimal notation (i. e. digits, '-', '.', 'E'). </p>
   *
   *  <p> If the String contains more than one dot, or the part after 'E' is
   *  blank or just '-', the mantissa and exponent are left zero. Other syntax
   *  errors throw a NumberFormatException. </p>
   *  <h4>Examples of acceptable inputs:</h4>
   *  <ul>
   *      <li> "143.98" </li>
   *      <li> ".00023" </li>
   *      <li> "-0.913E-37" </li>
   *  </ul>
   */
  public Decimal( String num )
  {
  	// remove unnecessary blanks
  	num = num.trim();

    // check that there's no more than 1 dot
    int MAX_DOTS = 1;

    // Only '.' is counted; with two or more dots the number is left as zero rather than raising an
    // error.
    int dotNum = 0;
    char ch;
    for ( int i = 0, length=num.length(); i < length; i++ )
    {
      ch = num.charAt( i );
      if ( ch == '.' )
        dotNum ++;
    }

    if ( dotNum > MAX_DOTS )
    {
    	exponent = 0L;
		  mantissa = 0L;
      return;
    }

    // Used temporarily
    Decimal temp = new Decimal();

    // Parse the exponential part if the notation is used
    String ebit;
    // Only an upper-case 'E' is taken as the exponent marker, and an 'E' in the first position is
    // not treated as one.
    int e = num.indexOf( "E" );
    long exp = 0L;

    // if MORE than 0, else doesn't exist
    if ( e > 0 )
    {
      // Everything after the 'E' is read as a signed long, so "1.5E+3" or any trailing text throws
      // NumberFormatException.
      ebit = num.substring( e + 1 );
      ebit = ebit.trim();

      // check that ebit is "something" (not blank and not just "-")
      if ( ebit.length() == 0 ||
         ( ebit.length() == 1 & ebit.charAt(0) == '-' ) )
      {
      	exponent = 0L;
		    mantissa = 0L;
		    return;
      }
      else
        exp = Long.parseLong( ebit );
    }

    int dot = num.indexOf( "." );

    if ( dot < 0 ) {
      // No dot, a simple integer; "5E3" takes its e-bit as the exponent
      mantissa = Long.parseLong( e > 0 ? num.substring( 0, e ) : num );
      exponent = exp;
    }

    // Dot found..
    else {
      int e2 = num.indexOf( "E" );

      if ( e2 < 0 ) {
        // No e-bit, simply parse and add the exponent afterwards
        String s1 = num.substring( 0, dot );
        String s2 = num.substring( dot+1 );

        // Example: "143.98" has length 6 and the dot at 3, so the exponent is -(6-3)+1 = -2 and
        // the mantissa is 14398.
        int dotPosition = num.length() - dot;
        exponent = -dotPosition + 1;

        // With no digits before the dot, ".00023" parses "00023" as 23 with exponent -5; a leading
        // minus stays in s1, so the sign is kept.
        mantissa = Long.parseLong( s1 + s2 );
        return;
      }

      // E-bit found...
      String s1 = num.substring( 0, dot );
      String s2 = num.substring( dot+1, e2 );

      mantissa = Long.parseLong( s1 + s2 );
      // Example: "-0.913E-37" has the dot at 2 and 'E' at 6, giving exponent -3 and mantissa -913,
      // and then -40 after the e-bit is added.
      exponent = -( e2 - dot ) + 1;
      // Add the exponent given in the e-bit
      exponent += exp;
    }

  }

  // ****************************************************************************

  /** Creates a new Decimal copied from another one.
   *  @param d Number to copy from.
   */
  private Decimal( Decimal d )
  {
    mantissa = d.mantissa;
    // The copy keeps the rule that a zero mantissa has a zero exponent.
    exponent = mantissa == 0 ? 0L : d.exponent;
  }

 // ****************************************************************************
 // PRIVATE METHODS
 // ****************************************************************************

  /** Returns true if this object is NAN (Not a Number). */
  private boolean isNaN()
  {
    // NaN is recognised by its field values, not by identity, so copies of NAN also count as NaN.
    if ( mantissa == NAN.mantissa && exponent == NAN.exponent )
      return true;
    return false;
  }

  // ****************************************************************************
 // PUBLIC METHODS
 // ****************************************************************************

  /** <p> Returns an ordinary string representation of the Decimal number.
   *  Decimal parts are given with a dot (.), and negative values include the minus sign.
   *
   *  <p> If the exponent is not negative and the number of digits plus the
   *  exponent is larger than 6, the number is given in scientific E notation.
   */
  public final String toString()
  {
    if( isNaN() )
      return "NaN";

    // normalize() changes this object by stripping trailing zeros from the mantissa into the
    // exponent before the digits are laid out.
    normalize();

    // make string
    Long lo = new Long( mantissa );
    String numString = lo.toString();

    // check for negative and for length
    boolean negative = false;
    int length = numString.length();

    if ( mantissa < 0 )
    {
      negative = true;
      // The sign is removed here and added back at the end, so the digit counts below refer to
      // digits only.
      numString = numString.substring( 1, length );
      --length;
    }

    // Main string buffer
    StringBuffer buffer = new StringBuffer();

    if ( exponent < 0 ) // There's a decimal part ahead
    {
      // Digits to the decimal part (how many digits are behind the decimal point)
      int dec = (int)Math.abs( exponent );
      // Example: mantissa 14398 with exponent -2 gives "143" + "." + "98".
      if ( dec < length ) { // Whole number part exists
        buffer.append( numString.substring( 0, length-dec ) );
        buffer.append( "." );
        buffer.append( numString.substring( length-dec ) );
      }
      else { // Only decimals, no whole number part
        // Example: mantissa 23 with exponent -5 gets three leading zeros and then "0.", giving
        // "0.00023".
        buffer.append( numString );
        // insert zeroes
        for ( int i = 0, ll = dec - length; i < ll; ++i ) {
          buffer.insert( 0, "0" );
        }
        buffer.insert( 0, "0." );
      }
    }
    // The mantissa is longer than 6 digits, so use E format
    else if ( ( length + exponent ) > 6 ) {
      // Add the first digit
      buffer.append( numString.charAt(0) );

      // Add a dot
      if ( numString.length() > 1 ) {
        buffer.append( "." );
        buffer.append( numString.substring(1) );
      }
      else
        buffer.append( ".0" );

      // The value of the exponent part
      long sci = length - 1 + exponent;
      // Example: mantissa 1234567 with exponent 0 gives "1.234567E6"; mantissa 5 with exponent 6
      // gives "5.0E6".
      buffer.append( "E" + sci );
    }
    else { // Normal whole number
      buffer.append( numString );

      // Add the trailing zeros
      for ( int i = 0; i < exponent; ++i ) {
        buffer.append( "0" );
      }
    }

    String retStr = buffer.toString();

    if ( negative )
      retStr = "-" + retStr;

    return retStr;
  }

  /** <p> Returns an engineering string representation of the Decimal number.
   *  Decimal parts are given with a dot (.) and the numbers continue to E notation.
   *  Only 5 decimal digits are given.
   *  Negative values include the minus sign.</p>
   *
   *  <p> If the decimal part is longer than 5 digits, the remaining digits
   *  are cut off, not rounded.</p>
   */

  public final String toEngString()
  {
    if( isNaN() )
      return "NaN";

    normalize();

    // make string
    Long lo = new Long( mantissa );
    String numString = lo.toString();

    // check for negative and for length
    boolean negative = false;
    int length = numString.length();

    if ( mantissa < 0 )
    {
      negative = true;
      numString = numString.substring( 1, length );
      --length;
    }

    // Main string buffer
    StringBuffer buffer = new StringBuffer();

    if ( exponent < 0 ) // There's a decimal part ahead
    {
      // Digits to the decimal part (how many digits are behind the decimal point)
      int dec = (int)Math.abs( exponent );
      if ( dec < length ) { // Whole number part exists
        buffer.append( numString.substring(0,1) );
        buffer.append( "." );
        String dstr = numString.substring(1);

        int len = dstr.length();
        if (len > 5) len = 5;

        buffer.append( dstr.substring(0, len) );
        // Example: 14398 with exponent -2 gives "1.4398E2"; the "E" part is left out when the
        // power is 0.
        int powExp = length - dec - 1;
        if ( powExp > 0 )
        {
          buffer.append( "E" );
          buffer.append(""+powExp );
        }
      }
      else { // Only decimals, no whole number part
        buffer.append( numString.substring(0,1) );
        buffer.append( "." );

        String dstr = numString.substring(1);
        if( dstr.length()==0)
          dstr = "0";

        int len = dstr.length();
        if (len > 5) len = 5;

        buffer.append( dstr.substring(0, len) );
        // Example: 23 with exponent -5 gives "2.3E-4", since 5 - 2 + 1 = 4.
        int exp = dec - length + 1;
        if ( exp > 0 )
        {
          buffer.append( "E-" );
          buffer.append("" + exp );
        }
      }
    }
    // The mantissa is longer than 6 digits, so use E format
    else if ( ( length + exponent ) > 6 ) {
      // Add the first digit
      buffer.append( numString.charAt(0) );

      // Add a dot
      if ( numString.length() > 1 ) {
        buffer.append( "." );
        buffer.append( numString.substring(1) );
      }
      else
        buffer.append( ".0" );

      // The value of the exponent part
      long sci = length - 1 + exponent;
      buffer.append( "E" + sci );
    }
    else { // Normal whole number
      buffer.append( numString );

      // Add the trailing zeros
      for ( int i = 0; i < exponent; ++i ) {
        buffer.append( "0" );
      }
    }

    String retStr = buffer.toString();

    if ( negative )
      retStr = "-" + retStr;

    return retStr;
  }

  /*****************************************************************************/

  /** Multiplies by another Decimal number.
   *  If the product would not fit in a long,<br>
   *  the mantissas are cut.
   *  @param dec Decimal to be multiplied with.
   *  @return Product.
   */
  public final Decimal multiply( Decimal dec )
  {
    // A zero or one operand returns a new object and leaves both operands untouched.
    if ( dec.isCloseTo(ZERO) || this.isCloseTo(ZERO) )
      return new Decimal(ZERO);
    if ( dec.isCloseTo(ONE) )
      return new Decimal(this);

    // which numbers are negative?
    boolean thisNegative = (mantissa < 0);
    boolean decNegative = (dec.mantissa < 0);

    // The loop below works on copies, so neither operand changes, even when dec is this.
    long mantissa = this.mantissa;
    long exponent = this.exponent;
    dec = new Decimal(dec);

    // thisNegative and decNegative are true when the mantissa is negative; the loop below works on
    // magnitudes, and the signs are put back afterwards.
    if(thisNegative)
      mantissa = -mantissa;
    if(decNegative)
      dec.mantissa = -dec.mantissa;

    long ttopm = Long.MAX_VALUE;

    // adjust the numbers to avoid overflow
    while(true)
    {
      // The larger mantissa loses one digit at a time, raising its exponent, until the product of
      // the two mantissas fits in a long. Only the copies lose these digits.
      if(dec.mantissa > mantissa)
      {
        if((ttopm/mantissa) < dec.mantissa)
        {
          dec.mantissa /= 10;
          dec.exponent++;
        }
        else break;
      }
      else
      {
        if((ttopm/dec.mantissa) < mantissa)
        {
          mantissa /= 10;
          exponent++;
        }
        else break;
      }
    }

    // adjust sign
    if(thisNegative)
      mantissa = -mantissa;
    if(decNegative)
      dec.mantissa = -dec.mantissa;

    long tempExponent = exponent + dec.exponent;
    long tempMantissa = mantissa * dec.mantissa;

    return new Decimal(tempMantissa, tempExponent);
  }

  // ****************************************************************************

  /** <p> Division by another Decimal number.
   *
   *  <p> Returns NaN (Not a Number) if dividing by zero. </p>
   *  @param dec The divisor.
   *  @return The quotient.
   */
  public final Decimal divide( Decimal dec )
  {
    if ( dec.isCloseTo(ONE) )
      return new Decimal(this);

    long qE = this.exponent;
    long rE = dec.exponent;

    // This is Long.MAX_VALUE / 10, so any value at or below it can be multiplied by ten without
    // overflow.
    long maxErrorlessLong = 922337203685477580L;

    long divisor = dec.mantissa;

    if(divisor==0L)
      return new Decimal(NAN); // Attempted division by zero

    long rM = this.mantissa;

    if(rM == 0L)
      return new Decimal(ZERO);

    long qM = 0;
    long quotient;

    // long division, one decimal digit at a time
    while(true)
    {
      // Example: 1 / 4 runs 1 -> 10 -> 20 as the remainder while the quotient goes 0, 2, 25, and
      // it stops at remainder 0 with 25 * 10^-2 = 0.25.
      quotient = qM + rM / divisor;
      rM %= divisor;

      // A division that does not terminate, such as 1 / 3, stops once the quotient holds about 18
      // digits.
      if(rM == 0 || Math.abs(quotient) > maxErrorlessLong)
        break;

      if(Math.abs(rM) > maxErrorlessLong)
      {
        divisor = divisor / 10;
        rE++;
      }
      else
      {
        rM *= 10;
        qE--;
      }

      qM = quotient * 10;
    }

    Decimal q = new Decimal(quotient, qE - rE);
    q.normalize();

    return q;
  }

  // ****************************************************************************

  /** Adds another Decimal number. The exponents are made equal on copies: the higher one comes
   *  down while its mantissa can take another digit, else the other mantissa loses its last digit.
   *  @param dec Decimal to be added.
   *  @return Sum.
   */
  public final Decimal add( Decimal dec )
  {
    Decimal a = new Decimal(this);
    Decimal b = new Decimal(dec);
    while ( a.exponent != b.exponent )
    {
      Decimal high = a.exponent > b.exponent ? a : b;
      Decimal low = high == a ? b : a;
      if ( Math.abs(high.mantissa) < precision )
      {
        high.mantissa *= 10;
        high.exponent--;
      }
      else
      {
        low.mantissa /= 10;
        low.exponent++;
      }
    }
    return new Decimal(a.mantissa + b.mantissa, a.exponent);
  }

  // ****************************************************************************

  /** Normalizes the Decimal. */
  private void normalize()
  {
    if(mantissa==0L)
      return;

    // The zero check above is needed because 0 % 10 is always 0, and this loop would never end.
    // Example: 1200 with exponent 0 becomes 12 with exponent 2.
    while(mantissa%10L==0L)
    { mantissa /= 10L;
      exponent++;
    }

  }

  // ****************************************************************************

  /** <p> A private method used to compare two Decimal values. Returns true if the values
   *  are equal or about the same. </p>
   *
   *  <p> This method is used by multiply() and divide() internally.</p>
   */
  private boolean isCloseTo( Decimal b )
  {
    Decimal dec2 = b;

    // variables
    long a1 = this.exponent;
    long a2 = dec2.exponent;

    long thisMant = this.mantissa;
    long decMant  = dec2.mantissa;

    // equal?
    if(thisMant==0L && decMant==0L)
      return true;

    // An exact field match returns at once; otherwise the exponents are aligned below.
    if(thisMant==decMant && a1==a2)
      return true;

    long prec = precision;

    // the difference of exponents too large for valid comparison?
    long difference = a1 - a2;
    // Exponents more than 20 apart are treated as not close, which also bounds the alignment loop.
    if ( difference < -20 || difference > 20 )
      return false;

    // Do what's necessary to get mantissas and exponents the same
    while ( a1 != a2 )
    {
      // The mantissa with the higher exponent is scaled up by ten while it stays below precision
      // (Long.MAX_VALUE / 100). Otherwise the other mantissa is truncated, and the truncation is
      // what makes the test approximate. Example: 1 with exponent 0 against 10 with exponent -1
      // becomes 10 against 10, which is close.
      if(a1 > a2)
      {
        if(Math.abs(thisMant)<prec)
        {
          thisMant*=10;
          --a1;
        }
        else
        {
          decMant/=10;
          ++a2;
        }
      }
      else if(a1<a2)
      {
        if(Math.abs(decMant)<prec)
        {
          decMant*=10;
          --a2;
        }
        else {
          thisMant/=10;
          ++a1;
        }
      }
    }

    // equal only if mantissas equal
    if ( thisMant == decMant )
      return true;

    return false;
  }
}
