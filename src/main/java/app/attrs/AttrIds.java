/*
 * Holds only static constants: int index values that each name a position inside some attribute
 * array, and the int arrays of attribute ids themselves. Because the class is abstract it is not
 * instantiated directly, and callers read every member straight from it. The class does not record
 * which array an index belongs to, so the same number recurs under many names; 27 of the index
 * constants equal 0. An index is usable only when it is below the length of the array it is
 * applied to. The arrays range from empty to 125 entries, and two pairs of them hold identical
 * contents.
 */
package app.attrs;

/** Styleable attribute arrays and the indices of attributes within them. */
public abstract class AttrIds {

    /**
     * The unsuffixed constants attrIndexA through attrIndexI take the consecutive values 3 through
     * 11, one step per letter. Equal numbers under other names, such as attrIndexL and attrIndexP
     * also being 3, refer to the same slot only when applied to the same array. Two constants with
     * one value therefore cannot be merged unless they index the same array.
     */
    public static final int attrIndexA = 3;
    /**
     * At 41 this index needs an array of at least 42 entries. styleableM has exactly 42, so 41
     * would be its final slot, while against styleablea (29 entries) the read would throw
     * ArrayIndexOutOfBoundsException. Only seven arrays in this class are that long: styleabler,
     * styleableM, styleableV0, styleableW0, styleableY0, styleableC1 and styleablej4.
     */
    public static final int attrIndexA0 = 41;
    public static final int attrIndexA2 = 1;
    /**
     * attrIndexA4 opens a run that climbs by one per constant: A4 is 16, B4 17, and so on to Z4 at
     * 41, after which attrIndexa5 continues at 42. Inserting a slot inside this run would mean
     * renumbering every constant after it.
     */
    public static final int attrIndexA4 = 16;
    public static final int attrIndexB = 4;
    public static final int attrIndexB4 = 17;
    public static final int attrIndexC = 5;
    /**
     * attrIndexC0, attrIndexC2 and attrIndexC3 are all 0, the first slot. That slot exists in
     * every array here except the empty styleabled.
     */
    public static final int attrIndexC0 = 0;
    public static final int attrIndexC2 = 0;
    public static final int attrIndexC3 = 0;
    public static final int attrIndexC4 = 18;
    public static final int attrIndexD = 6;
    /**
     * attrIndexD0, attrIndexD2 and attrIndexD3 are all 1. Slot 1 exists only in arrays of two or
     * more entries, so single-entry arrays such as styleableb, styleableJ or styleableN3 would
     * throw on it.
     */
    public static final int attrIndexD0 = 1;
    public static final int attrIndexD2 = 1;
    public static final int attrIndexD3 = 1;
    public static final int attrIndexD4 = 19;
    public static final int attrIndexE = 7;
    public static final int attrIndexE0 = 2;
    public static final int attrIndexE3 = 2;
    public static final int attrIndexE4 = 20;
    public static final int attrIndexF = 8;
    public static final int attrIndexF0 = 3;
    /**
     * attrIndexF2, attrIndexG2 and attrIndexH2 count 0, 1, 2, and attrIndexJ2, attrIndexK2 and
     * attrIndexL2 count 0, 1, 2 again. Within the suffix-2 names the numbering restarts more than
     * once, so the suffix by itself does not single out one array.
     */
    public static final int attrIndexF2 = 0;
    public static final int attrIndexF3 = 3;
    public static final int attrIndexF4 = 21;
    public static final int attrIndexG = 9;
    public static final int attrIndexG0 = 4;
    public static final int attrIndexG2 = 1;
    public static final int attrIndexG3 = 4;
    public static final int attrIndexG4 = 22;
    public static final int attrIndexH = 10;
    public static final int attrIndexH0 = 5;
    public static final int attrIndexH2 = 2;
    public static final int attrIndexH3 = 5;
    public static final int attrIndexH4 = 23;
    public static final int attrIndexI = 11;
    /**
     * The uppercase suffix-0 names run C0 through I0 as 0 through 6. The count then restarts with
     * L0 at 0 and M0 at 1, and again with O0 at 0, P0 at 1 and Q0 at 2.
     */
    public static final int attrIndexI0 = 6;
    public static final int attrIndexI3 = 6;
    public static final int attrIndexI4 = 24;
    public static final int attrIndexJ2 = 0;
    /**
     * attrIndexJ3 at 7 closes the run C3 through J3, which counts 0 through 7. The suffix-3 count
     * starts over at U3 with 0 and goes up to Z3 at 5.
     */
    public static final int attrIndexJ3 = 7;
    public static final int attrIndexJ4 = 25;
    /**
     * attrIndexK1 and attrIndexM1 both hold 0. From N1 onward the suffix-1 values climb by one per
     * letter, from N1 at 1 to Z1 at 13.
     */
    public static final int attrIndexK1 = 0;
    public static final int attrIndexK2 = 1;
    public static final int attrIndexK4 = 26;
    /**
     * No unsuffixed constant holds 2: attrIndexO is 1 and attrIndexP jumps to 3. From P through Z
     * each unsuffixed value equals its suffix-1 namesake (P and P1 are both 3, Z and Z1 both 13).
     * N and O differ from N1 and O1 by one, so those pairs are not interchangeable.
     */
    public static final int attrIndexL = 3;
    public static final int attrIndexL0 = 0;
    public static final int attrIndexL2 = 2;
    public static final int attrIndexL4 = 27;
    public static final int attrIndexM0 = 1;
    public static final int attrIndexM1 = 0;
    public static final int attrIndexM4 = 28;
    public static final int attrIndexN = 0;
    public static final int attrIndexN1 = 1;
    public static final int attrIndexN4 = 29;
    public static final int attrIndexO = 1;
    public static final int attrIndexO0 = 0;
    public static final int attrIndexO1 = 2;
    public static final int attrIndexO2 = 0;
    public static final int attrIndexO4 = 30;
    public static final int attrIndexP = 3;
    public static final int attrIndexP0 = 1;
    public static final int attrIndexP1 = 3;
    public static final int attrIndexP4 = 31;
    public static final int attrIndexQ = 4;
    public static final int attrIndexQ0 = 2;
    public static final int attrIndexQ1 = 4;
    public static final int attrIndexQ4 = 32;
    public static final int attrIndexR = 5;
    public static final int attrIndexR1 = 5;
    public static final int attrIndexR4 = 33;
    public static final int attrIndexS = 6;
    public static final int attrIndexS1 = 6;
    public static final int attrIndexS4 = 34;
    public static final int attrIndexT = 7;
    public static final int attrIndexT1 = 7;
    public static final int attrIndexT4 = 35;
    public static final int attrIndexU = 8;
    public static final int attrIndexU1 = 8;
    /**
     * The run U3 through Z3 counts 0 through 5 and overlaps the values of C3 through H3. Two names
     * with the same number are only equivalent if they index the same array.
     */
    public static final int attrIndexU3 = 0;
    public static final int attrIndexU4 = 36;
    public static final int attrIndexV = 9;
    public static final int attrIndexV1 = 9;
    public static final int attrIndexV3 = 1;
    public static final int attrIndexV4 = 37;
    public static final int attrIndexW = 10;
    public static final int attrIndexW1 = 10;
    public static final int attrIndexW3 = 2;
    public static final int attrIndexW4 = 38;
    public static final int attrIndexX = 11;
    public static final int attrIndexX1 = 11;
    public static final int attrIndexX3 = 3;
    public static final int attrIndexX4 = 39;
    public static final int attrIndexY = 12;
    public static final int attrIndexY1 = 12;
    public static final int attrIndexY3 = 4;
    public static final int attrIndexY4 = 40;
    public static final int attrIndexZ = 13;
    public static final int attrIndexZ1 = 13;
    public static final int attrIndexZ3 = 5;
    public static final int attrIndexZ4 = 41;
    /**
     * The lowercase suffix-0 names climb by one from a0 at 14 to x0 at 37. No constant holds 38;
     * y0 resumes at 39, z0 is 40, and attrIndexA0 at 41 continues the same count.
     */
    public static final int attrIndexa0 = 14;
    /**
     * attrIndexa2, b2 and c2 are 14, 15 and 16, but d2 and e2 are 19 and 20. No suffix-2 name
     * holds 17 or 18.
     */
    public static final int attrIndexa2 = 14;
    /**
     * The lowercase suffix-4 names a4 through g4 take 6, 7, 8, 9, 10, 12 and 14, so within this
     * short run 11 and 13 are skipped.
     */
    public static final int attrIndexa4 = 6;
    public static final int attrIndexa5 = 42;
    public static final int attrIndexb0 = 15;
    public static final int attrIndexb2 = 15;
    public static final int attrIndexb4 = 7;
    public static final int attrIndexb5 = 43;
    public static final int attrIndexc0 = 16;
    public static final int attrIndexc2 = 16;
    public static final int attrIndexc4 = 8;
    public static final int attrIndexc5 = 44;
    public static final int attrIndexd0 = 17;
    public static final int attrIndexd2 = 19;
    public static final int attrIndexd4 = 9;
    public static final int attrIndexd5 = 45;
    public static final int attrIndexe0 = 18;
    public static final int attrIndexe2 = 20;
    public static final int attrIndexe4 = 10;
    public static final int attrIndexe5 = 46;
    public static final int attrIndexf0 = 19;
    /**
     * Lowercase suffix-1 names restart at 0 several times: f1 and g1 are 0 and 1, j1 is 0, l1 and
     * m1 are 0 and 1, and q1, r1 and s1 are 0, 1 and 2.
     */
    public static final int attrIndexf1 = 0;
    public static final int attrIndexf3 = 0;
    public static final int attrIndexf4 = 12;
    public static final int attrIndexf5 = 47;
    public static final int attrIndexg0 = 20;
    public static final int attrIndexg1 = 1;
    public static final int attrIndexg2 = 0;
    public static final int attrIndexg4 = 14;
    public static final int attrIndexg5 = 48;
    public static final int attrIndexh0 = 21;
    public static final int attrIndexh2 = 1;
    public static final int attrIndexh5 = 49;
    public static final int attrIndexi0 = 22;
    public static final int attrIndexi2 = 2;
    /**
     * attrIndexi4 and attrIndexk4 both hold 0. The count then climbs from l4 at 1 to z4 at 15, and
     * A4 at 16 continues it without a gap.
     */
    public static final int attrIndexi4 = 0;
    public static final int attrIndexi5 = 50;
    public static final int attrIndexj0 = 23;
    public static final int attrIndexj1 = 0;
    public static final int attrIndexj5 = 51;
    public static final int attrIndexk0 = 24;
    public static final int attrIndexk4 = 0;
    public static final int attrIndexk5 = 52;
    public static final int attrIndexl0 = 25;
    public static final int attrIndexl1 = 0;
    public static final int attrIndexl3 = 0;
    public static final int attrIndexl4 = 1;
    /**
     * No constant in the class holds 53 or 54. After k5 at 52 the run resumes here at 55, so slots
     * 53 and 54 of any array have no named index in this class.
     */
    public static final int attrIndexl5 = 55;
    public static final int attrIndexm0 = 26;
    public static final int attrIndexm1 = 1;
    public static final int attrIndexm2 = 0;
    public static final int attrIndexm4 = 2;
    public static final int attrIndexm5 = 56;
    public static final int attrIndexn0 = 27;
    public static final int attrIndexn2 = 1;
    public static final int attrIndexn4 = 3;
    public static final int attrIndexn5 = 57;
    public static final int attrIndexo0 = 28;
    public static final int attrIndexo2 = 2;
    public static final int attrIndexo3 = 0;
    public static final int attrIndexo4 = 4;
    public static final int attrIndexo5 = 58;
    public static final int attrIndexp0 = 29;
    public static final int attrIndexp2 = 3;
    public static final int attrIndexp3 = 1;
    public static final int attrIndexp4 = 5;
    public static final int attrIndexp5 = 59;
    public static final int attrIndexq0 = 30;
    public static final int attrIndexq1 = 0;
    public static final int attrIndexq2 = 4;
    public static final int attrIndexq3 = 2;
    public static final int attrIndexq4 = 6;
    public static final int attrIndexq5 = 60;
    public static final int attrIndexr0 = 31;
    public static final int attrIndexr1 = 1;
    public static final int attrIndexr2 = 5;
    public static final int attrIndexr3 = 3;
    public static final int attrIndexr4 = 7;
    public static final int attrIndexr5 = 61;
    public static final int attrIndexs0 = 32;
    public static final int attrIndexs1 = 2;
    public static final int attrIndexs2 = 6;
    public static final int attrIndexs3 = 4;
    public static final int attrIndexs4 = 8;
    /**
     * At 62 this is the largest index value in the class. It fits only arrays of 63 or more
     * entries: styleabler, styleableV0, styleableW0, styleableY0, styleableC1 and styleablej4. In
     * styleablej4, which has exactly 63 entries, 62 is the final slot.
     */
    public static final int attrIndexs5 = 62;
    public static final int attrIndext0 = 33;
    /**
     * attrIndext2 and attrIndexu2 hold 10 and 11, well above the other suffix-2 values near them,
     * which start again at 0 with w2.
     */
    public static final int attrIndext2 = 10;
    public static final int attrIndext3 = 5;
    public static final int attrIndext4 = 9;
    public static final int attrIndexu0 = 34;
    public static final int attrIndexu2 = 11;
    public static final int attrIndexu3 = 6;
    public static final int attrIndexu4 = 10;
    /**
     * The suffix-5 count restarts here: u5, v5 and w5 hold 0, 1 and 2, far below the 42 to 62
     * range of a5 through s5.
     */
    public static final int attrIndexu5 = 0;
    public static final int attrIndexv0 = 35;
    public static final int attrIndexv3 = 7;
    public static final int attrIndexv4 = 11;
    public static final int attrIndexv5 = 1;
    public static final int attrIndexw0 = 36;
    public static final int attrIndexw2 = 0;
    public static final int attrIndexw3 = 8;
    public static final int attrIndexw4 = 12;
    public static final int attrIndexw5 = 2;
    /**
     * attrIndexx, attrIndexy and attrIndexz hold 0, 1 and 2. They are valid in any array of at
     * least three entries.
     */
    public static final int attrIndexx = 0;
    public static final int attrIndexx0 = 37;
    public static final int attrIndexx2 = 1;
    public static final int attrIndexx3 = 9;
    public static final int attrIndexx4 = 13;
    public static final int attrIndexy = 1;
    public static final int attrIndexy0 = 39;
    public static final int attrIndexy4 = 14;
    public static final int attrIndexz = 2;
    public static final int attrIndexz0 = 40;
    public static final int attrIndexz2 = 0;
    public static final int attrIndexz4 = 15;

    /**
     * Holds 29 entries, so valid indexes run from 0 to 28, and each value is larger than the one
     * before it. Positions 3 through 8 hold the six consecutive ids 2130968803 to 2130968808,
     * which also sit in styleablex5, but at positions 5 through 10. An index meant for one array
     * therefore does not carry over to the other.
     */
    public static final int[] styleablea = {
            2130968634,
            2130968641,
            2130968642,
            2130968803,
            2130968804,
            2130968805,
            2130968806,
            2130968807,
            2130968808,
            2130968846,
            2130968863,
            2130968864,
            2130968893,
            2130968979,
            2130968986,
            2130968992,
            2130968993,
            2130968996,
            2130969009,
            2130969027,
            2130969136,
            2130969217,
            2130969260,
            2130969267,
            2130969268,
            2130969354,
            2130969357,
            2130969447,
            2130969457
    };
    /**
     * A single entry, so only index 0 is valid. The same value also opens styleablea1 and
     * styleableE1.
     */
    public static final int[] styleableb = {
            16842931
    };
    /**
     * Its one value also occurs in styleableK at position 0, styleableW0 at 9, styleableV0 and
     * styleableY0 at 11, and styleabley5 at 3. The position of an id depends on the array it is
     * in.
     */
    public static final int[] styleablec = {
            16843071
    };
    /**
     * Declared with no entries, so its length is 0. A loop over it does nothing, and reading any
     * index from it, even 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleabled = {
    };
    /**
     * Six entries. Five of them (2130968634, 2130968641, 2130968979, 2130969357, 2130969457) also
     * appear in styleablea, while 2130968756 does not.
     */
    public static final int[] styleablee = {
            2130968634,
            2130968641,
            2130968756,
            2130968979,
            2130969357,
            2130969457
    };
    public static final int[] styleablef = {
            2130968912,
            2130969015
    };
    /**
     * Eight entries: one value below 17,000,000, followed by seven above 2,130,000,000 in
     * ascending order. Valid indexes run from 0 to 7.
     */
    public static final int[] styleableg = {
            16842994,
            2130968694,
            2130968695,
            2130969125,
            2130969126,
            2130969213,
            2130969313,
            2130969315
    };
    /**
     * Same six values in the same order as styleableM3. The two initializers create separate array
     * objects, so writing to an element of one leaves the other unchanged.
     */
    public static final int[] styleableh = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * Two entries. The second, 16843161, is also the only entry of styleableN3 and the first entry
     * of styleablej.
     */
    public static final int[] styleablei = {
            16842960,
            16843161
    };
    public static final int[] styleablej = {
            16843161,
            16843849,
            16843850,
            16843851
    };
    /**
     * Eight entries, with three small values first. 2130968893 at position 3 also appears in
     * styleablea, styleableu, styleablev, styleabled1, styleableh1, styleableL1, styleableY2 and
     * styleableB3, at positions that differ from array to array.
     */
    public static final int[] styleablek = {
            16842964,
            16843919,
            16844096,
            2130968893,
            2130968913,
            2130969115,
            2130969116,
            2130969346
    };
    /**
     * Four ids from 2130969340 to 2130969344 with 2130969342 left out. That missing id appears in
     * styleablel2 instead, at position 9.
     */
    public static final int[] styleablel = {
            2130969340,
            2130969341,
            2130969343,
            2130969344
    };
    public static final int[] styleablem = {
            2130969113,
            2130969114
    };
    public static final int[] styleablen = {
            16843033,
            2130969331,
            2130969445,
            2130969446
    };
    public static final int[] styleableo = {
            16843074,
            2130969441,
            2130969442,
            2130969443
    };
    /**
     * Seven entries, all below 17,000,000. The first, 16842804, also opens styleableq, styleableM,
     * styleableI2, styleablet5 and styleabley5.
     */
    public static final int[] styleablep = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };
    /**
     * 21 entries, so indexes 0 through 20 are valid. It ends with 2130969397 and 2130969425, the
     * same pair that closes styleableT3.
     */
    public static final int[] styleableq = {
            16842804,
            2130968628,
            2130968629,
            2130968630,
            2130968631,
            2130968632,
            2130968876,
            2130968877,
            2130968878,
            2130968879,
            2130968881,
            2130968882,
            2130968883,
            2130968884,
            2130968936,
            2130968961,
            2130968969,
            2130969049,
            2130969118,
            2130969397,
            2130969425
    };
    /**
     * The largest array here at 125 entries, so indexes 0 through 124 are valid. Two values below
     * 17,000,000 come first, followed by 123 larger ones. Its second entry, 16842926, is also the
     * first entry of styleableR2.
     */
    public static final int[] styleabler = {
            16842839,
            16842926,
            2130968576,
            2130968577,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968590,
            2130968591,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968610,
            2130968611,
            2130968612,
            2130968613,
            2130968614,
            2130968627,
            2130968670,
            2130968687,
            2130968688,
            2130968689,
            2130968690,
            2130968691,
            2130968697,
            2130968698,
            2130968710,
            2130968719,
            2130968765,
            2130968766,
            2130968767,
            2130968768,
            2130968769,
            2130968770,
            2130968771,
            2130968778,
            2130968779,
            2130968786,
            2130968818,
            2130968859,
            2130968860,
            2130968861,
            2130968865,
            2130968867,
            2130968886,
            2130968888,
            2130968890,
            2130968891,
            2130968892,
            2130968992,
            2130969007,
            2130969121,
            2130969122,
            2130969123,
            2130969124,
            2130969127,
            2130969128,
            2130969129,
            2130969130,
            2130969131,
            2130969132,
            2130969133,
            2130969134,
            2130969135,
            2130969238,
            2130969239,
            2130969240,
            2130969259,
            2130969261,
            2130969271,
            2130969273,
            2130969274,
            2130969275,
            2130969295,
            2130969296,
            2130969297,
            2130969298,
            2130969328,
            2130969329,
            2130969364,
            2130969408,
            2130969410,
            2130969411,
            2130969412,
            2130969414,
            2130969415,
            2130969416,
            2130969417,
            2130969420,
            2130969421,
            2130969459,
            2130969460,
            2130969461,
            2130969462,
            2130969492,
            2130969501,
            2130969502,
            2130969503,
            2130969504,
            2130969505,
            2130969506,
            2130969507,
            2130969508,
            2130969509,
            2130969510
    };
    /**
     * Seven entries, all above 2,130,000,000, with valid indexes 0 through 6.
     */
    public static final int[] styleables = {
            2130968635,
            2130968646,
            2130968648,
            2130968994,
            2130969184,
            2130969221,
            2130969491
    };
    public static final int[] styleablet = {
            16843065,
            2130968984,
            2130969010,
            2130969194,
            2130969306,
            2130969308,
            2130969469,
            2130969472,
            2130969474
    };
    /**
     * Eleven entries. Its last three, at positions 8, 9 and 10, make up the whole of styleablew1,
     * at positions 0, 1 and 2 there. Its first two match the first two of styleablev.
     */
    public static final int[] styleableu = {
            2130968643,
            2130968893,
            2130968924,
            2130968925,
            2130968926,
            2130968927,
            2130968928,
            2130968987,
            2130969232,
            2130969234,
            2130969235
    };
    /**
     * Twelve entries. Six of them (2130968893, 2130969019, 2130969024, 2130969025, 2130969042,
     * 2130969192) also appear in styleableY2, where they sit at other positions.
     */
    public static final int[] styleablev = {
            2130968643,
            2130968893,
            2130969019,
            2130969022,
            2130969024,
            2130969025,
            2130969028,
            2130969040,
            2130969041,
            2130969042,
            2130969048,
            2130969192
    };
    /**
     * Thirteen entries. The last two, 2130969301 and 2130969304 at positions 11 and 12, are the
     * whole content of styleableB2 and also close styleableY2.
     */
    public static final int[] styleablew = {
            16843840,
            2130968643,
            2130968660,
            2130968661,
            2130968662,
            2130968663,
            2130968664,
            2130968666,
            2130968667,
            2130968668,
            2130968974,
            2130969301,
            2130969304
    };
    public static final int[] styleableJ = {
            2130968615
    };
    /**
     * Thirteen entries. Five of its values also appear in styleabley3, and 2130968809 shows the
     * shift: it is position 8 here but position 0 there.
     */
    public static final int[] styleableK = {
            16843071,
            16843072,
            2130968701,
            2130968702,
            2130968703,
            2130968705,
            2130968706,
            2130968707,
            2130968809,
            2130968810,
            2130968812,
            2130968813,
            2130968815
    };
    /**
     * Exactly 42 entries, seven small values followed by 35 large ones. Index 41 is the last valid
     * slot, and 42 or more would throw.
     */
    public static final int[] styleableM = {
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968713,
            2130968714,
            2130968717,
            2130968718,
            2130968720,
            2130968721,
            2130968722,
            2130968724,
            2130968725,
            2130968726,
            2130968727,
            2130968728,
            2130968729,
            2130968730,
            2130968735,
            2130968736,
            2130968737,
            2130968739,
            2130968749,
            2130968750,
            2130968751,
            2130968752,
            2130968753,
            2130968754,
            2130968755,
            2130968904,
            2130968985,
            2130968997,
            2130969001,
            2130969285,
            2130969301,
            2130969304,
            2130969310,
            2130969422,
            2130969426
    };
    /**
     * Seven entries. Two of them, 2130969299 and 2130969317, also appear in styleablef2, where
     * they sit at positions 1 and 2.
     */
    public static final int[] styleableB0 = {
            2130968712,
            2130968731,
            2130968732,
            2130968733,
            2130969299,
            2130969316,
            2130969317
    };
    public static final int[] styleableJ0 = {
            2130969011,
            2130969013,
            2130969014
    };
    public static final int[] styleableK0 = {
            2130968745,
            2130968748
    };
    /**
     * Three entries. The middle one, 2130969176, is also the only entry of styleablee3.
     */
    public static final int[] styleableN0 = {
            2130968746,
            2130969176,
            2130969300
    };
    /**
     * Seventeen entries, all above 2,130,000,000, with valid indexes 0 through 16.
     */
    public static final int[] styleableR0 = {
            2130968760,
            2130968761,
            2130968816,
            2130968915,
            2130968916,
            2130968917,
            2130968918,
            2130968919,
            2130968920,
            2130968921,
            2130969187,
            2130969290,
            2130969292,
            2130969347,
            2130969447,
            2130969448,
            2130969458
    };
    public static final int[] styleableS0 = {
            2130969057,
            2130969058
    };
    /**
     * Three entries. 16843173 also opens styleableu1, and 16843551 appears in styleableV0,
     * styleableY0, styleablex1, styleabley1, styleableA1 and styleabled3.
     */
    public static final int[] styleableT0 = {
            16843173,
            16843551,
            2130968616
    };
    public static final int[] styleableU0 = {
            16843015,
            2130968692,
            2130968699,
            2130968700
    };
    /**
     * 109 entries: 27 small values, then 82 large ones. Compared with styleableY0 it lacks
     * 16843189, 16843190 and 2130968858 but adds 2130969493 at the end. Shared ids therefore
     * shift: 2130968875 sits at position 33 here but at 36 in styleableY0.
     */
    public static final int[] styleableV0 = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968619,
            2130968655,
            2130968656,
            2130968657,
            2130968709,
            2130968799,
            2130968875,
            2130968941,
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968946,
            2130968947,
            2130968948,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968953,
            2130968955,
            2130968956,
            2130968957,
            2130968958,
            2130968959,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063,
            2130969064,
            2130969065,
            2130969066,
            2130969067,
            2130969068,
            2130969069,
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969074,
            2130969075,
            2130969076,
            2130969077,
            2130969078,
            2130969079,
            2130969080,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
            2130969090,
            2130969091,
            2130969092,
            2130969093,
            2130969094,
            2130969095,
            2130969096,
            2130969097,
            2130969098,
            2130969099,
            2130969100,
            2130969102,
            2130969103,
            2130969104,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969207,
            2130969208,
            2130969246,
            2130969253,
            2130969479,
            2130969481,
            2130969493
    };
    /**
     * Ninety entries: 14 small values followed by 76 large ones. It holds the long run from
     * 2130969059 to 2130969100 that styleableV0 and styleableY0 also contain.
     */
    public static final int[] styleableW0 = {
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843840,
            2130968655,
            2130968656,
            2130968657,
            2130968709,
            2130968796,
            2130968799,
            2130968941,
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968946,
            2130968947,
            2130968948,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968953,
            2130968955,
            2130968956,
            2130968957,
            2130968958,
            2130968959,
            2130969051,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063,
            2130969064,
            2130969065,
            2130969066,
            2130969067,
            2130969068,
            2130969069,
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969074,
            2130969075,
            2130969076,
            2130969077,
            2130969078,
            2130969079,
            2130969080,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
            2130969090,
            2130969091,
            2130969092,
            2130969093,
            2130969094,
            2130969095,
            2130969096,
            2130969097,
            2130969098,
            2130969099,
            2130969100,
            2130969102,
            2130969103,
            2130969104,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969112
    };
    public static final int[] styleableX0 = {
            2130968801,
            2130969257
    };
    /**
     * 111 entries: 29 small values, then 82 large ones. Because of its three extra entries near
     * the front, most ids shared with styleableV0 sit two or three positions later here. For
     * example, 16843551 is at 15 here but at 13 there.
     */
    public static final int[] styleableY0 = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968619,
            2130968655,
            2130968656,
            2130968657,
            2130968709,
            2130968799,
            2130968858,
            2130968875,
            2130968941,
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968946,
            2130968947,
            2130968948,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968953,
            2130968955,
            2130968956,
            2130968957,
            2130968958,
            2130968959,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063,
            2130969064,
            2130969065,
            2130969066,
            2130969067,
            2130969068,
            2130969069,
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969074,
            2130969075,
            2130969076,
            2130969077,
            2130969078,
            2130969079,
            2130969080,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
            2130969090,
            2130969091,
            2130969092,
            2130969093,
            2130969094,
            2130969095,
            2130969096,
            2130969097,
            2130969098,
            2130969099,
            2130969100,
            2130969102,
            2130969103,
            2130969104,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969207,
            2130969208,
            2130969246,
            2130969253,
            2130969479,
            2130969481
    };
    public static final int[] styleableZ0 = {
            2130969045,
            2130969345
    };
    /**
     * Seven entries. Its first, 16842931, is also the sole entry of styleableb and the first of
     * styleableE1.
     */
    public static final int[] styleablea1 = {
            16842931,
            2130969054,
            2130969055,
            2130969056,
            2130969101,
            2130969110,
            2130969111
    };
    /**
     * Nine entries, eight of them the ids 2130968840 to 2130968848 with 2130968846 left out.
     */
    public static final int[] styleableb1 = {
            2130968626,
            2130968840,
            2130968841,
            2130968842,
            2130968843,
            2130968844,
            2130968845,
            2130968847,
            2130968848
    };
    public static final int[] styleablec1 = {
            2130968624,
            2130968625,
            2130968649,
            2130968764,
            2130968880,
            2130968973,
            2130969327,
            2130969429
    };
    public static final int[] styleabled1 = {
            2130968759,
            2130968893,
            2130968922,
            2130968985,
            2130969310,
            2130969314
    };
    /**
     * Two consecutive ids. The first, 2130968658, is also the only entry of styleablei1.
     */
    public static final int[] styleablee1 = {
            2130968658,
            2130968659
    };
    /**
     * Seventeen entries: one small value, then 16 large ones. It includes the pair 2130969301 and
     * 2130969304 found in many arrays here.
     */
    public static final int[] styleableh1 = {
            16842766,
            2130968643,
            2130968644,
            2130968669,
            2130968893,
            2130968904,
            2130968929,
            2130968930,
            2130968985,
            2130968995,
            2130969186,
            2130969266,
            2130969285,
            2130969301,
            2130969304,
            2130969310,
            2130969487
    };
    public static final int[] styleablei1 = {
            2130968658
    };
    public static final int[] styleablek1 = {
            2130969036,
            2130969119
    };
    /**
     * Six consecutive ids, 2130968962 to 2130968967, at positions 0 through 5.
     */
    public static final int[] styleablen1 = {
            2130968962,
            2130968963,
            2130968964,
            2130968965,
            2130968966,
            2130968967
    };
    /**
     * Ten entries: five small values, then five large ones, with valid indexes 0 through 9.
     */
    public static final int[] styleableo1 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968960,
            2130968968,
            2130968969,
            2130968970,
            2130969486
    };
    public static final int[] styleablep1 = {
            16843017,
            16843264,
            2130968971
    };
    /**
     * Twelve entries, all below 17,000,000, with valid indexes 0 through 11.
     */
    public static final int[] styleablet1 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] styleableu1 = {
            16843173,
            16844052
    };
    public static final int[] styleablev1 = {
            2130968618,
            2130968686,
            2130968817,
            2130968837,
            2130969230,
            2130969286,
            2130969287,
            2130969288,
            2130969495
    };
    /**
     * The same three values as the last three of styleableu. Here they occupy positions 0 to 2
     * rather than 8 to 10.
     */
    public static final int[] styleablew1 = {
            2130969232,
            2130969234,
            2130969235
    };
    /**
     * Eighteen entries. Its first ten run from 16843551 to 16843560, so it contains every value of
     * styleablez5. Unlike styleabley1 and styleableA1, it keeps 16843552 and 16843553.
     */
    public static final int[] styleablex1 = {
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968839,
            2130968972,
            2130969207,
            2130969209,
            2130969479,
            2130969481
    };
    /**
     * Twenty entries, sharing its first 18 values with styleableA1. It differs at the end: here
     * the last four are 2130969497 to 2130969500, while styleableA1 has 2130969496 to 2130969499.
     */
    public static final int[] styleabley1 = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968839,
            2130968972,
            2130969207,
            2130969209,
            2130969479,
            2130969481,
            2130969497,
            2130969498,
            2130969499,
            2130969500
    };
    public static final int[] styleablez1 = {
            2130968839,
            2130968875,
            2130968972,
            2130969043,
            2130969209,
            2130969246,
            2130969248,
            2130969249,
            2130969250,
            2130969251,
            2130969319,
            2130969479
    };
    /**
     * Twenty entries. It shares its first 16 values with styleabley1, and 2130969497 sits at
     * position 17 here but at 16 in styleabley1.
     */
    public static final int[] styleableA1 = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968839,
            2130968972,
            2130969207,
            2130969209,
            2130969479,
            2130969481,
            2130969496,
            2130969497,
            2130969498,
            2130969499
    };
    public static final int[] styleableB1 = {
            2130968972,
            2130969209,
            2130969210,
            2130969211,
            2130969223,
            2130969225,
            2130969226,
            2130969483,
            2130969484,
            2130969485
    };
    /**
     * 67 entries: nine small values, then 58 large ones. Unlike styleableV0, styleableW0 and
     * styleableY0, it omits 2130969090 from the long run, so every later id sits one slot earlier
     * than a straight count would give.
     */
    public static final int[] styleableC1 = {
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130968655,
            2130968656,
            2130968657,
            2130968709,
            2130968799,
            2130969059,
            2130969060,
            2130969061,
            2130969062,
            2130969063,
            2130969064,
            2130969065,
            2130969066,
            2130969067,
            2130969068,
            2130969069,
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969074,
            2130969075,
            2130969076,
            2130969077,
            2130969078,
            2130969079,
            2130969080,
            2130969081,
            2130969082,
            2130969083,
            2130969084,
            2130969085,
            2130969086,
            2130969087,
            2130969088,
            2130969089,
            2130969091,
            2130969092,
            2130969093,
            2130969094,
            2130969095,
            2130969096,
            2130969097,
            2130969098,
            2130969099,
            2130969100,
            2130969102,
            2130969103,
            2130969104,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969185,
            2130969189,
            2130969193,
            2130969197
    };
    /**
     * Nine entries: five small values, then four large ones. 16842948 sits at position 1 here,
     * while it is position 0 in styleableE5.
     */
    public static final int[] styleableD1 = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968864,
            2130968866,
            2130969191,
            2130969309
    };
    public static final int[] styleableE1 = {
            16842931,
            16842996,
            16842997,
            16843137
    };
    public static final int[] styleableF1 = {
            2130969008,
            2130969012
    };
    public static final int[] styleableG1 = {
            16843436,
            16843437
    };
    /**
     * Four consecutive ids, 2130968636 to 2130968639, so valid indexes are 0 through 3.
     */
    public static final int[] styleableH1 = {
            2130968636,
            2130968637,
            2130968638,
            2130968639
    };
    /**
     * Five consecutive ids, 2130969153 to 2130969157.
     */
    public static final int[] styleableI1 = {
            2130969153,
            2130969154,
            2130969155,
            2130969156,
            2130969157
    };
    /**
     * Single entry. The same value appears at position 2 of styleablem3.
     */
    public static final int[] styleableJ1 = {
            16843296
    };
    /**
     * Twenty-one entries: six small values, then 15 large ones. Its positions 1 to 4 hold 16843191
     * to 16843194, the same values styleablek2 keeps at positions 0 to 3.
     */
    public static final int[] styleableL1 = {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968643,
            2130968644,
            2130968825,
            2130968893,
            2130968996,
            2130968998,
            2130968999,
            2130969000,
            2130969002,
            2130969003,
            2130969285,
            2130969301,
            2130969304,
            2130969348,
            2130969350
    };
    /**
     * Three entries. Two of them are shared with styleableB0.
     */
    public static final int[] styleablef2 = {
            2130968711,
            2130969299,
            2130969317
    };
    public static final int[] styleablej2 = {
            16843277,
            2130968849,
            2130968850,
            2130968851,
            2130968852,
            2130969220,
            2130969272,
            2130969511,
            2130969512,
            2130969513
    };
    /**
     * Ten entries. The first four are the run 16843191 to 16843194, which sits one position later
     * in styleableL1.
     */
    public static final int[] styleablek2 = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130969020,
            2130969029,
            2130969030,
            2130969037,
            2130969038,
            2130969042
    };
    /**
     * Twelve entries. It is the only array here that holds 2130969342, at position 9.
     */
    public static final int[] styleablel2 = {
            16843237,
            2130968704,
            2130968713,
            2130968715,
            2130968716,
            2130968717,
            2130969285,
            2130969301,
            2130969304,
            2130969342,
            2130969348,
            2130969350
    };
    /**
     * Same two values as styleabley2, in the same order, but a separate array object. The second
     * value, 2130969488, is also the only entry of styleableQ3.
     */
    public static final int[] styleablev2 = {
            2130968699,
            2130969488
    };
    public static final int[] styleabley2 = {
            2130968699,
            2130969488
    };
    /**
     * Holds only the pair 2130969301 and 2130969304. The same pair appears in styleablew,
     * styleableM, styleableh1, styleableL1, styleablel2, styleableY2, styleabley3 and styleablej4.
     */
    public static final int[] styleableB2 = {
            2130969301,
            2130969304
    };
    /**
     * Three entries. The last two, 16844159 and 2130969118, match the last two of styleableI2, and
     * only the first entry differs.
     */
    public static final int[] styleableE2 = {
            16843958,
            16844159,
            2130969118
    };
    public static final int[] styleableI2 = {
            16842804,
            16844159,
            2130969118
    };
    public static final int[] styleableM2 = {
            2130968747,
            2130969044
    };
    public static final int[] styleableN2 = {
            2130969216
    };
    /**
     * Six entries, all small. Five of them also appear in styleableQ2; 16843232 does not.
     */
    public static final int[] styleableP2 = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };
    /**
     * Twenty-three entries: 13 small values, then 10 large ones, with valid indexes 0 through 22.
     */
    public static final int[] styleableQ2 = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968589,
            2130968607,
            2130968609,
            2130968617,
            2130968802,
            2130969002,
            2130969003,
            2130969222,
            2130969307,
            2130969464
    };
    /**
     * Nine entries: seven small values, then 2130969265 and 2130969352.
     */
    public static final int[] styleableR2 = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969265,
            2130969352
    };
    /**
     * Six consecutive ids, 2130969198 to 2130969203.
     */
    public static final int[] styleableS2 = {
            2130969198,
            2130969199,
            2130969200,
            2130969201,
            2130969202,
            2130969203
    };
    public static final int[] styleableT2 = {
            2130968619,
            2130968875,
            2130969206,
            2130969208,
            2130969246,
            2130969479
    };
    public static final int[] styleableU2 = {
            2130969224,
            2130969227
    };
    public static final int[] styleableV2 = {
            2130968622,
            2130968838,
            2130969051,
            2130969204,
            2130969207,
            2130969311
    };
    public static final int[] styleableW2 = {
            2130968853,
            2130969052
    };
    /**
     * Three consecutive ids, 2130969394 to 2130969396.
     */
    public static final int[] styleableX2 = {
            2130969394,
            2130969395,
            2130969396
    };
    /**
     * Twenty-three entries: three small values, then 20 large ones, and it ends with the shared
     * pair 2130969301 and 2130969304.
     */
    public static final int[] styleableY2 = {
            16842964,
            16842973,
            16843039,
            2130968893,
            2130968978,
            2130969019,
            2130969021,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969029,
            2130969030,
            2130969031,
            2130969032,
            2130969033,
            2130969034,
            2130969035,
            2130969039,
            2130969042,
            2130969192,
            2130969301,
            2130969304
    };
    public static final int[] styleableZ2 = {
            2130968743,
            2130969393
    };
    /**
     * Twelve entries, all above 2,130,000,000, with valid indexes 0 through 11.
     */
    public static final int[] styleablea3 = {
            2130968868,
            2130968869,
            2130968870,
            2130969117,
            2130969181,
            2130969188,
            2130969212,
            2130969219,
            2130969228,
            2130969465,
            2130969466,
            2130969467
    };
    public static final int[] styleableb3 = {
            16843126,
            16843465,
            2130969229
    };
    public static final int[] styleablec3 = {
            2130969339
    };
    /**
     * Five entries. It holds 2130969090, the id that styleableC1 leaves out of its long run.
     */
    public static final int[] styleabled3 = {
            16842972,
            16843551,
            2130969090,
            2130969207,
            2130969493
    };
    public static final int[] styleablee3 = {
            2130969176
    };
    public static final int[] styleableg3 = {
            2130969195,
            2130969490
    };
    public static final int[] styleableh3 = {
            2130969231,
            2130969237
    };
    /**
     * Twelve entries: three small values, then nine large ones. Its first, 16842948, matches
     * styleableE5.
     */
    public static final int[] styleablei3 = {
            16842948,
            16842987,
            16842993,
            2130968931,
            2130968932,
            2130968933,
            2130968934,
            2130968935,
            2130969053,
            2130969284,
            2130969326,
            2130969332
    };
    public static final int[] styleablej3 = {
            2130969016
    };
    public static final int[] styleablek3 = {
            2130968665
    };
    /**
     * Seventeen entries: four small values, then 13 large ones.
     */
    public static final int[] styleablem3 = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968749,
            2130968795,
            2130968854,
            2130968975,
            2130969004,
            2130969050,
            2130969269,
            2130969270,
            2130969293,
            2130969294,
            2130969353,
            2130969361,
            2130969494
    };
    /**
     * Ten entries from 2130968820 to 2130968830 with 2130968825 left out. That id appears in
     * styleableL1.
     */
    public static final int[] styleablen3 = {
            2130968820,
            2130968821,
            2130968822,
            2130968823,
            2130968824,
            2130968826,
            2130968827,
            2130968828,
            2130968829,
            2130968830
    };
    /**
     * Eleven entries. The first seven are the consecutive ids 2130968809 to 2130968815, and it
     * ends with the same two ids as styleableL1.
     */
    public static final int[] styleabley3 = {
            2130968809,
            2130968810,
            2130968811,
            2130968812,
            2130968813,
            2130968814,
            2130968815,
            2130969301,
            2130969304,
            2130969348,
            2130969350
    };
    /**
     * Twenty-two entries: five small values, then 17 large ones.
     */
    public static final int[] styleablez3 = {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130968976,
            2130968977,
            2130969046,
            2130969047,
            2130969430,
            2130969431,
            2130969432,
            2130969433,
            2130969434,
            2130969438,
            2130969439,
            2130969440,
            2130969444,
            2130969469,
            2130969470,
            2130969471,
            2130969473
    };
    public static final int[] styleableA3 = {
            2130969322,
            2130969323,
            2130969324
    };
    /**
     * Eight entries. 2130968643 and 2130968644 sit at positions 4 and 5 here, while styleableD5
     * holds the same pair at positions 1 and 2.
     */
    public static final int[] styleableB3 = {
            16843039,
            2130968608,
            2130968620,
            2130968640,
            2130968643,
            2130968644,
            2130968893,
            2130969182
    };
    /**
     * Five entries: four small values, then 2130969260.
     */
    public static final int[] styleableK3 = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969260
    };
    public static final int[] styleableL3 = {
            16842960,
            2130968800
    };
    /**
     * Identical contents to styleableh, so an index valid for one reads the same value from the
     * other.
     */
    public static final int[] styleableM3 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    public static final int[] styleableN3 = {
            16843161
    };
    public static final int[] styleableO3 = {
            2130968855
    };
    /**
     * Fourteen entries: three small values, then eleven large ones. 16843074 at position 2 is the
     * first entry of styleableo.
     */
    public static final int[] styleableP3 = {
            16843044,
            16843045,
            16843074,
            2130969312,
            2130969330,
            2130969362,
            2130969363,
            2130969365,
            2130969435,
            2130969436,
            2130969437,
            2130969468,
            2130969475,
            2130969476
    };
    public static final int[] styleableQ3 = {
            2130969488
    };
    public static final int[] styleableR3 = {
            16842754,
            16842994,
            16843087
    };
    /**
     * Twenty-six entries, all from 2130969366 to 2130969392 except 2130969389.
     */
    public static final int[] styleableS3 = {
            2130969366,
            2130969367,
            2130969368,
            2130969369,
            2130969370,
            2130969371,
            2130969372,
            2130969373,
            2130969374,
            2130969375,
            2130969376,
            2130969377,
            2130969378,
            2130969379,
            2130969380,
            2130969381,
            2130969382,
            2130969383,
            2130969384,
            2130969385,
            2130969386,
            2130969387,
            2130969388,
            2130969390,
            2130969391,
            2130969392
    };
    /**
     * Sixteen entries: twelve small values, then four large ones that all also appear in
     * styleableq.
     */
    public static final int[] styleableT3 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130968961,
            2130968969,
            2130969397,
            2130969425
    };
    public static final int[] styleableh4 = {
            2130969423
    };
    /**
     * Sixty-three entries: three small values, then 60 large ones. Indexes 0 through 62 are valid,
     * so the largest index constant in the class, attrIndexs5 at 62, reaches exactly its last
     * slot.
     */
    public static final int[] styleablej4 = {
            16842766,
            16842906,
            16843088,
            2130968675,
            2130968676,
            2130968677,
            2130968678,
            2130968679,
            2130968680,
            2130968681,
            2130968682,
            2130968683,
            2130968684,
            2130968685,
            2130968831,
            2130968832,
            2130968833,
            2130968834,
            2130968835,
            2130968836,
            2130968896,
            2130968897,
            2130968898,
            2130968899,
            2130968900,
            2130968901,
            2130968905,
            2130968906,
            2130968907,
            2130968908,
            2130968909,
            2130968910,
            2130968911,
            2130968914,
            2130968980,
            2130968981,
            2130968982,
            2130968983,
            2130968988,
            2130968989,
            2130968990,
            2130968991,
            2130969241,
            2130969242,
            2130969243,
            2130969244,
            2130969245,
            2130969254,
            2130969255,
            2130969256,
            2130969262,
            2130969263,
            2130969264,
            2130969301,
            2130969304,
            2130969334,
            2130969335,
            2130969336,
            2130969337,
            2130969338,
            2130969358,
            2130969359,
            2130969360
    };
    public static final int[] styleablet5 = {
            16842804,
            2130968902,
            2130968903
    };
    /**
     * Thirty entries: two small values, then 28 large ones, with valid indexes 0 through 29.
     */
    public static final int[] styleablex5 = {
            16842927,
            16843072,
            2130968693,
            2130968757,
            2130968758,
            2130968803,
            2130968804,
            2130968805,
            2130968806,
            2130968807,
            2130968808,
            2130969136,
            2130969137,
            2130969183,
            2130969192,
            2130969214,
            2130969215,
            2130969260,
            2130969354,
            2130969355,
            2130969356,
            2130969447,
            2130969449,
            2130969450,
            2130969451,
            2130969452,
            2130969453,
            2130969454,
            2130969455,
            2130969456
    };
    /**
     * Seven entries: six small values, then 2130968643.
     */
    public static final int[] styleabley5 = {
            16842804,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968643
    };
    /**
     * Eleven entries, all small, and every one of them also appears in styleablex1, one position
     * later there.
     */
    public static final int[] styleablez5 = {
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840
    };
    /**
     * Eleven entries. The first, 16842960, also opens styleablei and styleableL3.
     */
    public static final int[] styleableA5 = {
            16842960,
            2130968633,
            2130968797,
            2130968798,
            2130968889,
            2130969052,
            2130969205,
            2130969246,
            2130969333,
            2130969478,
            2130969480
    };
    /**
     * Five entries. The first, 2130968800, is also the second entry of styleableL3.
     */
    public static final int[] styleableB5 = {
            2130968800,
            2130969277,
            2130969278,
            2130969279,
            2130969280
    };
    public static final int[] styleableC5 = {
            16842752,
            16842970,
            2130969233,
            2130969236,
            2130969427
    };
    /**
     * Three entries that all appear in styleableL1, at positions 0, 6 and 7 there.
     */
    public static final int[] styleableD5 = {
            16842964,
            2130968643,
            2130968644
    };
    /**
     * Single entry. The same value opens styleableV0, styleableW0, styleableY0, styleableC1 and
     * styleablei3.
     */
    public static final int[] styleableE5 = {
            16842948
    };
    /**
     * Three entries: 16842960, then the consecutive 16842994 and 16842995. Valid indexes are 0
     * through 2.
     */
    public static final int[] styleableF5 = {
            16842960,
            16842994,
            16842995
    };
}
