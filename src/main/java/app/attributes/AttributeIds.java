/*
 * Holds two kinds of int constants and no behaviour. The first kind are scalar positions named
 * attrIndex…, all between 0 and 64. The second kind are arrays named styleableIds…, plus
 * attrIdSetHiC, that list id values. Nothing here ties a position to an array, and one number is
 * reused under many names (5 is attrIndexA, attrIndexA5, attrIndexB1, attrIndexM and attrIndexI4),
 * so a position means something only against the array its caller pairs it with. Every array keeps
 * its values in strictly ascending order with no repeats, so Arrays.binarySearch works on each one
 * and returns a value's position directly. Inserting or removing a value moves every later
 * position in that array by one.
 */
package app.attributes;

/**
 * All members are static constants, so the class carries no instance state. The int fields are
 * compile-time constants that javac copies into every class that reads them. The array fields are
 * built by the static initializer the first time this class is initialized.
 */
public final class AttributeIds {
    /**
     * This field and every other int here is a constant variable. Changing a value has no effect
     * on callers that are already compiled until they are recompiled. Reading one also does not
     * initialize this class or build any of its arrays. Equal values do not make two names
     * interchangeable: attrIndexA5 below is also 5, and the two stay independent literals.
     */
    public static final int attrIndexA = 5;
    /**
     * The capital-letter suffix-0 names continue the lower-case suffix-0 run: attrIndexLower_z0 is
     * 25 and attrIndexA0 is 26, climbing to attrIndexO0 at 41. Meanwhile attrIndexQ0 through
     * attrIndexW0 start again from 0 to 6, and attrIndexZ0 is 0 too.
     */
    public static final int attrIndexA0 = 26;
    /**
     * Suffix-1 values form several short runs. attrIndexA1 to attrIndexK1 climb from 4 to 16,
     * while attrIndexM1, attrIndexO1, attrIndexT1, attrIndexLower_c1, attrIndexLower_t1 and
     * attrIndexLower_w1 each start over at 0. A suffix alone therefore does not fix which
     * positions a name can hold.
     */
    public static final int attrIndexA1 = 4;
    /**
     * attrIndexA2 through attrIndexF2 count 11 to 16, then attrIndexG2 jumps to 19. Nothing in
     * this class derives one value from another, so each constant must be edited on its own.
     */
    public static final int attrIndexA2 = 11;
    /**
     * Suffix-3 restarts at 0 in several places. attrIndexA3 to attrIndexC3 give 0 to 2, and
     * attrIndexN3 to attrIndexX3 give 0 to 10. attrIndexLower_i3, attrIndexLower_l3,
     * attrIndexLower_o3, attrIndexLower_r3 and attrIndexLower_v3 are 0 as well.
     */
    public static final int attrIndexA3 = 0;
    /**
     * Equal to attrIndexA although the names differ by a suffix. Each is its own literal, so
     * changing one leaves the other at 5.
     */
    public static final int attrIndexA5 = 5;
    /**
     * The suffix-6 values run from attrIndexX6 at 0 up to attrIndexV6 at 64, the largest position
     * held by any constant here. An array needs at least 65 entries for 64 to be a valid index
     * into it; styleableIdsKUpper5 has exactly 65.
     */
    public static final int attrIndexA6 = 41;
    /**
     * attrIndexA and attrIndexB (5 and 6) stand apart from attrIndexF through attrIndexX. Yet
     * attrIndexM is also 5 and attrIndexN also 6, so these pairs collide in value.
     */
    public static final int attrIndexB = 6;
    public static final int attrIndexB0 = 27;
    public static final int attrIndexB1 = 5;
    public static final int attrIndexB2 = 12;
    public static final int attrIndexB3 = 1;
    public static final int attrIndexB5 = 6;
    public static final int attrIndexB6 = 42;
    public static final int attrIndexC0 = 28;
    public static final int attrIndexC1 = 6;
    public static final int attrIndexC2 = 13;
    public static final int attrIndexC3 = 2;
    public static final int attrIndexC5 = 7;
    public static final int attrIndexC6 = 43;
    public static final int attrIndexD0 = 29;
    public static final int attrIndexD1 = 7;
    public static final int attrIndexD2 = 14;
    /**
     * Suffix-4 runs are short and restart often. attrIndexD4 to attrIndexK4 give 0 to 7,
     * attrIndexU4 to attrIndexZ4 give 0 to 5, and attrIndexLower_p4 to attrIndexLower_y4 give 0 to
     * 9.
     */
    public static final int attrIndexD4 = 0;
    /**
     * attrIndexL5 to attrIndexZ5 count 0 to 14, and attrIndexLower_v5 to attrIndexLower_z5 count 0
     * to 4. As a result attrIndexX5, attrIndexG5 and attrIndexLower_g5 are all 12 and cannot be
     * told apart by value.
     */
    public static final int attrIndexD5 = 8;
    public static final int attrIndexD6 = 44;
    public static final int attrIndexE0 = 30;
    public static final int attrIndexE1 = 8;
    public static final int attrIndexE2 = 15;
    public static final int attrIndexE4 = 1;
    public static final int attrIndexE5 = 9;
    public static final int attrIndexE6 = 45;
    /**
     * The unsuffixed names from attrIndexF (0, shared with attrIndexH) to attrIndexX (16) climb by
     * one after attrIndexH. attrIndexLower_n and attrIndexLower_o, and attrIndexLower_v to
     * attrIndexLower_z, form their own runs from 0.
     */
    public static final int attrIndexF = 0;
    public static final int attrIndexF0 = 31;
    public static final int attrIndexF1 = 9;
    public static final int attrIndexF2 = 16;
    public static final int attrIndexF4 = 2;
    public static final int attrIndexF5 = 10;
    public static final int attrIndexF6 = 46;
    public static final int attrIndexG0 = 32;
    public static final int attrIndexG1 = 10;
    public static final int attrIndexG2 = 19;
    public static final int attrIndexG4 = 3;
    public static final int attrIndexG5 = 12;
    public static final int attrIndexG6 = 47;
    /**
     * Same value as attrIndexF. With either name a lookup reads position 0, the first entry of
     * whatever array it is applied to. On the empty styleableIdsD that lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int attrIndexH = 0;
    public static final int attrIndexH0 = 33;
    public static final int attrIndexH1 = 11;
    public static final int attrIndexH2 = 20;
    public static final int attrIndexH4 = 4;
    public static final int attrIndexH5 = 14;
    public static final int attrIndexH6 = 48;
    public static final int attrIndexI = 1;
    public static final int attrIndexI0 = 34;
    public static final int attrIndexI1 = 12;
    public static final int attrIndexI4 = 5;
    public static final int attrIndexI6 = 49;
    public static final int attrIndexJ = 2;
    public static final int attrIndexJ0 = 35;
    public static final int attrIndexJ1 = 15;
    public static final int attrIndexJ2 = 0;
    public static final int attrIndexJ4 = 6;
    public static final int attrIndexJ5 = 0;
    public static final int attrIndexJ6 = 50;
    public static final int attrIndexK = 3;
    public static final int attrIndexK0 = 36;
    public static final int attrIndexK1 = 16;
    public static final int attrIndexK2 = 1;
    public static final int attrIndexK4 = 7;
    public static final int attrIndexK6 = 51;
    public static final int attrIndexL = 4;
    public static final int attrIndexL0 = 37;
    public static final int attrIndexL2 = 2;
    public static final int attrIndexL5 = 0;
    public static final int attrIndexL6 = 52;
    public static final int attrIndexM = 5;
    public static final int attrIndexM0 = 39;
    public static final int attrIndexM1 = 0;
    public static final int attrIndexM5 = 1;
    public static final int attrIndexM6 = 53;
    public static final int attrIndexN = 6;
    public static final int attrIndexN0 = 40;
    public static final int attrIndexN2 = 1;
    public static final int attrIndexN3 = 0;
    public static final int attrIndexN5 = 2;
    public static final int attrIndexN6 = 54;
    public static final int attrIndexO = 7;
    public static final int attrIndexO0 = 41;
    public static final int attrIndexO1 = 0;
    public static final int attrIndexO2 = 2;
    public static final int attrIndexO3 = 1;
    public static final int attrIndexO5 = 3;
    /**
     * attrIndexN6 is 54 and attrIndexO6 is 57, and no constant here holds 55 or 56. Since no value
     * is computed from a neighbour, renumbering one leaves the others unchanged.
     */
    public static final int attrIndexO6 = 57;
    public static final int attrIndexP = 8;
    public static final int attrIndexP1 = 1;
    public static final int attrIndexP2 = 3;
    public static final int attrIndexP3 = 2;
    public static final int attrIndexP5 = 4;
    public static final int attrIndexP6 = 58;
    public static final int attrIndexQ = 9;
    public static final int attrIndexQ0 = 0;
    public static final int attrIndexQ2 = 4;
    public static final int attrIndexQ3 = 3;
    public static final int attrIndexQ5 = 5;
    public static final int attrIndexQ6 = 59;
    public static final int attrIndexR = 10;
    public static final int attrIndexR0 = 1;
    public static final int attrIndexR2 = 6;
    public static final int attrIndexR3 = 4;
    public static final int attrIndexR5 = 6;
    public static final int attrIndexR6 = 60;
    public static final int attrIndexS = 11;
    public static final int attrIndexS0 = 2;
    public static final int attrIndexS2 = 7;
    public static final int attrIndexS3 = 5;
    public static final int attrIndexS5 = 7;
    public static final int attrIndexS6 = 61;
    public static final int attrIndexT = 12;
    public static final int attrIndexT0 = 3;
    public static final int attrIndexT1 = 0;
    public static final int attrIndexT2 = 8;
    public static final int attrIndexT3 = 6;
    public static final int attrIndexT5 = 8;
    public static final int attrIndexT6 = 62;
    public static final int attrIndexU = 13;
    public static final int attrIndexU0 = 4;
    public static final int attrIndexU1 = 1;
    public static final int attrIndexU2 = 9;
    public static final int attrIndexU3 = 7;
    public static final int attrIndexU4 = 0;
    public static final int attrIndexU5 = 9;
    public static final int attrIndexU6 = 63;
    public static final int attrIndexV = 14;
    public static final int attrIndexV0 = 5;
    public static final int attrIndexV1 = 2;
    public static final int attrIndexV3 = 8;
    public static final int attrIndexV4 = 1;
    public static final int attrIndexV5 = 10;
    public static final int attrIndexV6 = 64;
    public static final int attrIndexW = 15;
    public static final int attrIndexW0 = 6;
    public static final int attrIndexW2 = 0;
    public static final int attrIndexW3 = 9;
    public static final int attrIndexW4 = 2;
    public static final int attrIndexW5 = 11;
    public static final int attrIndexX = 16;
    public static final int attrIndexX2 = 1;
    public static final int attrIndexX3 = 10;
    public static final int attrIndexX4 = 3;
    public static final int attrIndexX5 = 12;
    /**
     * attrIndexX6, attrIndexY6 and attrIndexZ6 give 0 to 2. attrIndexLower_a6 then resumes at 15,
     * the lower-case suffix-6 names run 15 to 40, and attrIndexA6 carries on at 41.
     */
    public static final int attrIndexX6 = 0;
    public static final int attrIndexY2 = 2;
    public static final int attrIndexY4 = 4;
    public static final int attrIndexY5 = 13;
    public static final int attrIndexY6 = 1;
    public static final int attrIndexZ0 = 0;
    public static final int attrIndexZ2 = 3;
    public static final int attrIndexZ4 = 5;
    public static final int attrIndexZ5 = 14;
    public static final int attrIndexZ6 = 2;
    public static final int attrIndexLower_a1 = 1;
    public static final int attrIndexLower_a3 = 4;
    public static final int attrIndexLower_a5 = 6;
    public static final int attrIndexLower_a6 = 15;
    public static final int attrIndexLower_b0 = 0;
    public static final int attrIndexLower_b3 = 5;
    public static final int attrIndexLower_b5 = 7;
    public static final int attrIndexLower_b6 = 16;
    public static final int attrIndexLower_c0 = 1;
    public static final int attrIndexLower_c1 = 0;
    public static final int attrIndexLower_c3 = 6;
    public static final int attrIndexLower_c5 = 8;
    public static final int attrIndexLower_c6 = 17;
    public static final int attrIndexLower_d0 = 3;
    public static final int attrIndexLower_d1 = 1;
    public static final int attrIndexLower_d3 = 7;
    public static final int attrIndexLower_d5 = 9;
    public static final int attrIndexLower_d6 = 18;
    public static final int attrIndexLower_e0 = 4;
    public static final int attrIndexLower_e1 = 2;
    public static final int attrIndexLower_e3 = 8;
    public static final int attrIndexLower_e5 = 10;
    public static final int attrIndexLower_e6 = 19;
    public static final int attrIndexLower_f0 = 5;
    public static final int attrIndexLower_f3 = 9;
    public static final int attrIndexLower_f5 = 11;
    public static final int attrIndexLower_f6 = 20;
    public static final int attrIndexLower_g0 = 6;
    public static final int attrIndexLower_g4 = 0;
    public static final int attrIndexLower_g5 = 12;
    public static final int attrIndexLower_g6 = 21;
    public static final int attrIndexLower_h0 = 7;
    public static final int attrIndexLower_h5 = 13;
    public static final int attrIndexLower_h6 = 22;
    public static final int attrIndexLower_i0 = 8;
    public static final int attrIndexLower_i3 = 0;
    public static final int attrIndexLower_i5 = 14;
    public static final int attrIndexLower_i6 = 23;
    public static final int attrIndexLower_j0 = 9;
    public static final int attrIndexLower_j3 = 1;
    public static final int attrIndexLower_j5 = 15;
    public static final int attrIndexLower_j6 = 24;
    public static final int attrIndexLower_k0 = 10;
    public static final int attrIndexLower_k5 = 16;
    public static final int attrIndexLower_k6 = 25;
    public static final int attrIndexLower_l0 = 11;
    public static final int attrIndexLower_l3 = 0;
    public static final int attrIndexLower_l5 = 17;
    public static final int attrIndexLower_l6 = 26;
    public static final int attrIndexLower_m0 = 12;
    public static final int attrIndexLower_m3 = 1;
    public static final int attrIndexLower_m4 = 0;
    public static final int attrIndexLower_m5 = 18;
    public static final int attrIndexLower_m6 = 27;
    /**
     * attrIndexLower_n and attrIndexLower_o (0 and 1), and attrIndexLower_v through
     * attrIndexLower_z (0 to 4), repeat the low positions also named by attrIndexF to attrIndexL.
     */
    public static final int attrIndexLower_n = 0;
    public static final int attrIndexLower_n0 = 13;
    public static final int attrIndexLower_n2 = 0;
    public static final int attrIndexLower_n5 = 19;
    public static final int attrIndexLower_n6 = 28;
    public static final int attrIndexLower_o = 1;
    public static final int attrIndexLower_o0 = 14;
    public static final int attrIndexLower_o3 = 0;
    public static final int attrIndexLower_o5 = 20;
    public static final int attrIndexLower_o6 = 29;
    public static final int attrIndexLower_p0 = 15;
    public static final int attrIndexLower_p2 = 0;
    public static final int attrIndexLower_p3 = 1;
    public static final int attrIndexLower_p4 = 0;
    public static final int attrIndexLower_p5 = 21;
    public static final int attrIndexLower_p6 = 30;
    public static final int attrIndexLower_q0 = 16;
    public static final int attrIndexLower_q2 = 1;
    public static final int attrIndexLower_q4 = 1;
    public static final int attrIndexLower_q5 = 22;
    public static final int attrIndexLower_q6 = 31;
    public static final int attrIndexLower_r0 = 17;
    public static final int attrIndexLower_r2 = 2;
    public static final int attrIndexLower_r3 = 0;
    public static final int attrIndexLower_r4 = 2;
    public static final int attrIndexLower_r5 = 23;
    public static final int attrIndexLower_r6 = 32;
    public static final int attrIndexLower_s0 = 18;
    public static final int attrIndexLower_s2 = 3;
    public static final int attrIndexLower_s3 = 1;
    public static final int attrIndexLower_s4 = 3;
    public static final int attrIndexLower_s5 = 24;
    public static final int attrIndexLower_s6 = 33;
    public static final int attrIndexLower_t0 = 19;
    public static final int attrIndexLower_t1 = 0;
    public static final int attrIndexLower_t2 = 4;
    public static final int attrIndexLower_t3 = 2;
    public static final int attrIndexLower_t4 = 4;
    public static final int attrIndexLower_t5 = 25;
    public static final int attrIndexLower_t6 = 34;
    public static final int attrIndexLower_u0 = 20;
    public static final int attrIndexLower_u1 = 1;
    public static final int attrIndexLower_u2 = 5;
    public static final int attrIndexLower_u4 = 5;
    public static final int attrIndexLower_u6 = 35;
    public static final int attrIndexLower_v = 0;
    public static final int attrIndexLower_v0 = 21;
    public static final int attrIndexLower_v2 = 6;
    public static final int attrIndexLower_v3 = 0;
    public static final int attrIndexLower_v4 = 6;
    public static final int attrIndexLower_v5 = 0;
    public static final int attrIndexLower_v6 = 36;
    public static final int attrIndexLower_w = 1;
    public static final int attrIndexLower_w0 = 22;
    public static final int attrIndexLower_w1 = 0;
    public static final int attrIndexLower_w2 = 7;
    public static final int attrIndexLower_w3 = 1;
    public static final int attrIndexLower_w4 = 7;
    public static final int attrIndexLower_w5 = 1;
    public static final int attrIndexLower_w6 = 37;
    public static final int attrIndexLower_x = 2;
    public static final int attrIndexLower_x0 = 23;
    public static final int attrIndexLower_x1 = 1;
    public static final int attrIndexLower_x2 = 8;
    public static final int attrIndexLower_x3 = 2;
    public static final int attrIndexLower_x4 = 8;
    public static final int attrIndexLower_x5 = 2;
    public static final int attrIndexLower_x6 = 38;
    public static final int attrIndexLower_y = 3;
    public static final int attrIndexLower_y0 = 24;
    public static final int attrIndexLower_y1 = 2;
    public static final int attrIndexLower_y2 = 9;
    public static final int attrIndexLower_y4 = 9;
    public static final int attrIndexLower_y5 = 3;
    public static final int attrIndexLower_y6 = 39;
    public static final int attrIndexLower_z = 4;
    public static final int attrIndexLower_z0 = 25;
    public static final int attrIndexLower_z1 = 3;
    public static final int attrIndexLower_z2 = 10;
    public static final int attrIndexLower_z5 = 4;
    public static final int attrIndexLower_z6 = 40;
    /**
     * Unlike the int constants, readers reach this array through the field at run time, so reading
     * it triggers class initialization. It holds 29 ids, at positions 0 to 28. Example: 2130968926
     * is at position 12 here, but at 3 in styleableIdsK and 1 in styleableIdsDUpper. A position
     * found for one array cannot be reused for another.
     */
    public static final int[] styleableIdsA = new int[]{2130968649, 2130968656, 2130968657, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842,
            2130968843, 2130968882, 2130968901, 2130968902, 2130968926, 2130969027, 2130969034, 2130969042,
            2130969043, 2130969046, 2130969065, 2130969086, 2130969203, 2130969307, 2130969363, 2130969371,
            2130969372, 2130969491, 2130969495, 2130969616, 2130969628};
    /**
     * A single entry, valid only at position 0. Its value also opens styleableIdsO1 and
     * styleableIdsH2.
     */
    public static final int[] styleableIdsB = new int[]{16842931};
    /**
     * A single entry. The same value opens styleableIdsZUpper and sits deeper inside
     * styleableIdsJ1, styleableIdsK1, styleableIdsM1 and styleableIdsKUpper5 (position 3 there).
     */
    public static final int[] styleableIdsC = new int[]{16843071};
    /**
     * Length 0. A loop over it runs no times, and Arrays.binarySearch on it returns -1 for any
     * key. Indexing it at any position, 0 included, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableIdsD = new int[0];
    /**
     * Six ids, five of which also appear in styleableIdsA. 2130968649 and 2130968656 are at 0 and
     * 1 in both, but 2130969027 is at position 3 here and 13 in styleableIdsA.
     */
    public static final int[] styleableIdsE = new int[]{2130968649, 2130968656, 2130968792, 2130969027, 2130969495, 2130969628};
    public static final int[] styleableIdsF = new int[]{2130968946, 2130969071};
    /**
     * Eight ids, positions 0 to 7. Worked search: Arrays.binarySearch(styleableIdsG, 2130969303)
     * returns 5. Searching for 2130969300, which is absent, returns -6, the negative insertion
     * point 5 minus one.
     */
    public static final int[] styleableIdsG = new int[]{16842994, 2130968715, 2130968716, 2130969192, 2130969193, 2130969303, 2130969440, 2130969452};
    /**
     * Holds the same six values as styleableIdsNUpper4 but is a separate array object. So ==
     * between them is false while Arrays.equals is true, and writing to one leaves the other
     * unchanged.
     */
    public static final int[] styleableIdsH = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Two ids. Its second value 16843161 is the first entry of styleableIdsJ and the only entry of
     * styleableIdsOUpper4, so that one id sits at 1, 0 and 0 in three arrays.
     */
    public static final int[] styleableIdsI = new int[]{16842960, 16843161};
    public static final int[] styleableIdsJ = new int[]{16843161, 16843849, 16843850, 16843851};
    /**
     * Eight ids. Three smaller ids come first in ascending order, so the first larger id,
     * 2130968926, lands at position 3.
     */
    public static final int[] styleableIdsK = new int[]{16842964, 16843919, 16844096, 2130968926, 2130968947, 2130969182, 2130969183, 2130969485};
    public static final int[] styleableIdsL = new int[]{2130969479, 2130969480, 2130969482, 2130969483};
    public static final int[] styleableIdsM = new int[]{2130969179, 2130969180};
    public static final int[] styleableIdsP = new int[]{16843033, 2130969470, 2130969614, 2130969615};
    public static final int[] styleableIdsQ = new int[]{16843074, 2130969606, 2130969607, 2130969608};
    /**
     * Seven ids, positions 0 to 6. Its first value 16842804 also opens styleableIdsS,
     * styleableIdsA0, styleableIdsU3, styleableIdsB7 and styleableIdsWUpper6, so position 0 is
     * that id in each of them.
     */
    public static final int[] styleableIdsR = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * 21 ids, positions 0 to 20. The run 2130968642 to 2130968646 fills positions 1 to 5, and
     * 2130968910 to 2130968913 fills 6 to 9.
     */
    public static final int[] styleableIdsS = new int[]{16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968910, 2130968911,
            2130968912, 2130968913, 2130968915, 2130968916, 2130968917, 2130968918, 2130968970, 2130968992,
            2130969001, 2130969109, 2130969185, 2130969544, 2130969578};
    /**
     * 127 ids, positions 0 to 126, so every attrIndex value here (0 to 64) is in range for it. Two
     * smaller ids take positions 0 and 1, and 2130968578 starts at position 2.
     */
    public static final int[] styleableIdsT = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
            2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
            2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
            2130968610, 2130968611, 2130968615, 2130968618, 2130968619, 2130968620, 2130968621, 2130968641,
            2130968690, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968718, 2130968719,
            2130968741, 2130968750, 2130968800, 2130968801, 2130968803, 2130968804, 2130968805, 2130968806,
            2130968808, 2130968817, 2130968818, 2130968826, 2130968853, 2130968898, 2130968899, 2130968900,
            2130968903, 2130968905, 2130968920, 2130968921, 2130968923, 2130968924, 2130968925, 2130969042,
            2130969059, 2130969188, 2130969189, 2130969190, 2130969191, 2130969194, 2130969195, 2130969196,
            2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969337, 2130969338,
            2130969339, 2130969362, 2130969364, 2130969379, 2130969381, 2130969382, 2130969383, 2130969413,
            2130969414, 2130969415, 2130969416, 2130969462, 2130969463, 2130969505, 2130969555, 2130969557,
            2130969558, 2130969559, 2130969561, 2130969562, 2130969563, 2130969564, 2130969572, 2130969573,
            2130969630, 2130969631, 2130969632, 2130969633, 2130969667, 2130969681, 2130969682, 2130969683,
            2130969684, 2130969685, 2130969686, 2130969687, 2130969688, 2130969689, 2130969690};
    public static final int[] styleableIdsU = new int[]{2130968650, 2130968660, 2130968662, 2130969044, 2130969253, 2130969313, 2130969666};
    /**
     * Nine ids, positions 0 to 8. Arrays.binarySearch for 2130969264 returns 3.
     */
    public static final int[] styleableIdsCUpper = new int[]{16843065, 2130969032, 2130969066, 2130969264, 2130969433, 2130969435, 2130969641, 2130969644,
            2130969646};
    /**
     * Eleven ids. 2130968926 is at position 1, and the five consecutive ids 2130968958 to
     * 2130968962 fill positions 2 to 6.
     */
    public static final int[] styleableIdsDUpper = new int[]{2130968658, 2130968926, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130969035,
            2130969329, 2130969331, 2130969332};
    public static final int[] styleableIdsEUpper = new int[]{2130969081};
    /**
     * 18 ids. Positions 12 to 15 hold the same four values as styleableIdsZUpper1, so position k
     * there matches position k + 12 here. For example, 2130969331 is at 1 there and 13 here.
     */
    public static final int[] styleableIdsGUpper = new int[]{16843039, 16843840, 2130968658, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676,
            2130968678, 2130968679, 2130968680, 2130969021, 2130969329, 2130969331, 2130969332, 2130969335,
            2130969427, 2130969430};
    public static final int[] styleableIdsYUpper = new int[]{2130968622};
    /**
     * 13 ids. Its run from 2130968844 to 2130968850 lacks 2130968846 and 2130968849, which
     * styleableIdsZ4 includes, so the arrays disagree on positions there. 2130968847 is at 10 here
     * but at 3 in styleableIdsZ4.
     */
    public static final int[] styleableIdsZUpper = new int[]{16843071, 16843072, 2130968722, 2130968723, 2130968724, 2130968726, 2130968727, 2130968728,
            2130968844, 2130968845, 2130968847, 2130968848, 2130968850};
    /**
     * 42 ids, positions 0 to 41. The first seven are smaller ids, so 2130968744 begins at position
     * 7.
     */
    public static final int[] styleableIdsA0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968744, 2130968745,
            2130968748, 2130968749, 2130968751, 2130968752, 2130968753, 2130968755, 2130968756, 2130968757,
            2130968758, 2130968759, 2130968760, 2130968761, 2130968766, 2130968767, 2130968768, 2130968770,
            2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968938,
            2130969033, 2130969047, 2130969051, 2130969396, 2130969427, 2130969430, 2130969437, 2130969574,
            2130969585};
    /**
     * Seven ids. 2130969417 and 2130969454, at positions 4 and 6 here, sit at 1 and 2 in
     * styleableIdsIUpper2.
     */
    public static final int[] styleableIdsP0 = new int[]{2130968743, 2130968762, 2130968763, 2130968764, 2130969417, 2130969453, 2130969454};
    public static final int[] styleableIdsX0 = new int[]{2130969067, 2130969069, 2130969070};
    public static final int[] styleableIdsY0 = new int[]{2130968781, 2130968784};
    /**
     * Three ids. Its middle value 2130969245 is the only entry of styleableIdsF4.
     */
    public static final int[] styleableIdsB1 = new int[]{2130968782, 2130969245, 2130969419};
    /**
     * 18 ids. The seven consecutive values 2130968949 to 2130968955 fill positions 3 to 9.
     */
    public static final int[] styleableIdsF1 = new int[]{2130968796, 2130968797, 2130968851, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953,
            2130968954, 2130968955, 2130969256, 2130969403, 2130969405, 2130969486, 2130969616, 2130969618,
            2130969619, 2130969629};
    public static final int[] styleableIdsG1 = new int[]{2130969117, 2130969118};
    /**
     * Three ids. Its first value 16843173 is also at position 0 in styleableIdsXUpper1.
     */
    public static final int[] styleableIdsH1 = new int[]{16843173, 16843551, 2130968623};
    /**
     * Four ids. 2130968720 is at position 2 here and at position 0 in styleableIdsH3 and
     * styleableIdsK3.
     */
    public static final int[] styleableIdsI1 = new int[]{16843015, 2130968713, 2130968720, 2130968721};
    /**
     * This array shares long stretches of equal values with styleableIdsK1, styleableIdsM1 and
     * styleableIdsF2, but each is its own object. A value added to this one is not added to the
     * others, and it shifts only this array's later positions. 2130968667 is at 29 here.
     */
    public static final int[] styleableIdsJ1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968628, 2130968629,
            2130968667, 2130968668, 2130968669, 2130968740, 2130968833, 2130968834, 2130968909, 2130968972,
            2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980,
            2130968981, 2130968982, 2130968983, 2130968984, 2130968986, 2130968987, 2130968988, 2130968989,
            2130968990, 2130969023, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124,
            2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
            2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140,
            2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148,
            2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156,
            2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164,
            2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173,
            2130969174, 2130969177, 2130969181, 2130969297, 2130969298, 2130969345, 2130969352, 2130969360,
            2130969373, 2130969374, 2130969375, 2130969649, 2130969651, 2130969653, 2130969672};
    /**
     * Begins with 16842948 like styleableIdsJ1 and styleableIdsM1, but its second value is
     * 16842965 where theirs is 16842960. From position 1 on, the same id can sit elsewhere:
     * 2130968667 is at 25 here.
     */
    public static final int[] styleableIdsK1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968667, 2130968668, 2130968669,
            2130968740, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968830, 2130968833,
            2130968834, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978,
            2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968986, 2130968987,
            2130968988, 2130968989, 2130968990, 2130969023, 2130969111, 2130969119, 2130969120, 2130969121,
            2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129,
            2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137,
            2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145,
            2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
            2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161,
            2130969162, 2130969163, 2130969164, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170,
            2130969171, 2130969172, 2130969173, 2130969174, 2130969177, 2130969178, 2130969181};
    public static final int[] styleableIdsL1A = new int[]{2130968836, 2130969356};
    /**
     * Matches styleableIdsJ1 at positions 0 to 12. At position 13 it holds 16843189, which
     * styleableIdsJ1 lacks, so from there the two arrays place the same ids at different
     * positions.
     */
    public static final int[] styleableIdsM1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968628, 2130968629, 2130968667, 2130968668, 2130968669, 2130968740, 2130968829, 2130968833,
            2130968834, 2130968897, 2130968909, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976,
            2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984,
            2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130969023, 2130969119, 2130969120,
            2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128,
            2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136,
            2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145,
            2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
            2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969161, 2130969162,
            2130969163, 2130969164, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171,
            2130969172, 2130969173, 2130969174, 2130969177, 2130969181, 2130969297, 2130969298, 2130969345,
            2130969352, 2130969360, 2130969375, 2130969651, 2130969653};
    public static final int[] styleableIdsN1 = new int[]{2130969105, 2130969484};
    public static final int[] styleableIdsO1 = new int[]{16842931, 2130969114, 2130969115, 2130969116, 2130969165, 2130969175, 2130969176};
    /**
     * 11 ids. 2130968876 to 2130968881 fill positions 1 to 6, and 2130968883 to 2130968885 fill 7
     * to 9.
     */
    public static final int[] styleableIdsP1 = new int[]{2130968639, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968883,
            2130968884, 2130968885, 2130969262};
    public static final int[] styleableIdsQ1 = new int[]{2130968636, 2130968637, 2130968664, 2130968799, 2130968914, 2130969005, 2130969461, 2130969592};
    public static final int[] styleableIdsR1 = new int[]{2130968795, 2130968926, 2130968956, 2130969033, 2130969437, 2130969450};
    /**
     * Two ids. Its first value is also the only entry of styleableIdsLUpper1, at position 0 in
     * both.
     */
    public static final int[] styleableIdsS1 = new int[]{2130968670, 2130968671};
    /**
     * 17 ids. 2130968926 sits at position 4 here, after four smaller values.
     */
    public static final int[] styleableIdsV1 = new int[]{16842766, 2130968658, 2130968659, 2130968689, 2130968926, 2130968938, 2130968963, 2130968964,
            2130969033, 2130969045, 2130969255, 2130969370, 2130969396, 2130969427, 2130969430, 2130969437,
            2130969661};
    public static final int[] styleableIdsLUpper1 = new int[]{2130968670};
    public static final int[] styleableIdsNUpper1 = new int[]{2130969095, 2130969186};
    /**
     * Seven consecutive ids, 2130968993 to 2130968999. Each value's position is its offset from
     * 2130968993; for example, 2130968996 is at 3.
     */
    public static final int[] styleableIdsQUpper1 = new int[]{2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999};
    /**
     * Ten ids. Five smaller ones fill 0 to 4, then 2130968991 is at 5, 2130969000 to 2130969002 at
     * 6 to 8, and 2130969658 at 9.
     */
    public static final int[] styleableIdsRUpper1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968991, 2130969000, 2130969001, 2130969002,
            2130969658};
    public static final int[] styleableIdsSUpper1 = new int[]{16843017, 16843264, 2130969003};
    /**
     * Twelve ids, positions 0 to 11. 16844048 to 16844051 fill the last four positions, 8 to 11.
     */
    public static final int[] styleableIdsWUpper1 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static final int[] styleableIdsXUpper1 = new int[]{16843173, 16844052};
    /**
     * 14 ids. 2130969060 to 2130969063 sit at positions 5 to 8, and 2130969398 to 2130969400 at 10
     * to 12.
     */
    public static final int[] styleableIdsYUpper1 = new int[]{2130968627, 2130968681, 2130968706, 2130968852, 2130968873, 2130969060, 2130969061, 2130969062,
            2130969063, 2130969327, 2130969398, 2130969399, 2130969400, 2130969674};
    /**
     * Four ids that also appear, in the same order, at positions 12 to 15 of styleableIdsGUpper.
     * The two arrays are separate objects, so keeping them aligned takes an edit in both.
     */
    public static final int[] styleableIdsZUpper1 = new int[]{2130969329, 2130969331, 2130969332, 2130969335};
    /**
     * 19 ids. The first ten values, 16843551 to 16843560, are consecutive, so positions 0 to 9
     * each hold 16843551 plus the position.
     */
    public static final int[] styleableIdsA2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968875, 2130969004, 2130969297, 2130969299, 2130969649, 2130969651,
            2130969653};
    /**
     * 21 ids. Its first 16 values match styleableIdsD2, but it ends with 2130969676 to 2130969680
     * where styleableIdsD2 ends with 2130969675 to 2130969679. So 2130969676 is at position 16
     * here and 17 there.
     */
    public static final int[] styleableIdsB2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968875, 2130969004, 2130969297, 2130969299, 2130969651, 2130969653, 2130969676,
            2130969677, 2130969678, 2130969679, 2130969680};
    /**
     * Twelve ids. 2130969347 to 2130969350 fill positions 6 to 9.
     */
    public static final int[] styleableIdsC2 = new int[]{2130968875, 2130968909, 2130969004, 2130969103, 2130969299, 2130969345, 2130969347, 2130969348,
            2130969349, 2130969350, 2130969455, 2130969651};
    public static final int[] styleableIdsD2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968875, 2130969004, 2130969297, 2130969299, 2130969651, 2130969653, 2130969675,
            2130969676, 2130969677, 2130969678, 2130969679};
    /**
     * Thirteen ids. 2130969655 to 2130969657 fill positions 7 to 9, and 2130969669 to 2130969671
     * fill 10 to 12.
     */
    public static final int[] styleableIdsE2 = new int[]{2130969004, 2130969299, 2130969300, 2130969301, 2130969316, 2130969318, 2130969319, 2130969655,
            2130969656, 2130969657, 2130969669, 2130969670, 2130969671};
    /**
     * Nine smaller ids come first, so 2130968667 sits at position 9 here. The same id is at 25 in
     * styleableIdsK1 and 29 in styleableIdsJ1.
     */
    public static final int[] styleableIdsF2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968667, 2130968668, 2130968669, 2130968740, 2130968833, 2130968834, 2130969023, 2130969119,
            2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127,
            2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135,
            2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143,
            2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151,
            2130969152, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160,
            2130969161, 2130969162, 2130969163, 2130969164, 2130969166, 2130969167, 2130969168, 2130969169,
            2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969177, 2130969181, 2130969254,
            2130969258, 2130969263, 2130969267};
    public static final int[] styleableIdsG2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968902, 2130968904, 2130969259, 2130969436};
    public static final int[] styleableIdsH2 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] styleableIdsI2 = new int[]{2130969064, 2130969068};
    public static final int[] styleableIdsJ2 = new int[]{16843436, 16843437};
    /**
     * Four consecutive ids, 2130968651 to 2130968654, so a value's position is the value minus
     * 2130968651.
     */
    public static final int[] styleableIdsK2 = new int[]{2130968651, 2130968652, 2130968653, 2130968654};
    /**
     * Five consecutive ids, 2130969222 to 2130969226, at positions 0 to 4 in that order.
     */
    public static final int[] styleableIdsL2 = new int[]{2130969222, 2130969223, 2130969224, 2130969225, 2130969226};
    public static final int[] styleableIdsM2 = new int[]{16843296};
    /**
     * 21 ids. Positions 1 to 4 hold 16843191 to 16843194, which styleableIdsV2 holds at 0 to 3
     * because it has no smaller first entry.
     */
    public static final int[] styleableIdsO2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968658, 2130968659, 2130968861,
            2130968926, 2130969046, 2130969048, 2130969049, 2130969050, 2130969052, 2130969053, 2130969396,
            2130969427, 2130969430, 2130969487, 2130969488};
    public static final int[] styleableIdsIUpper2 = new int[]{2130968742, 2130969417, 2130969454};
    /**
     * Ten ids. 2130968886 to 2130968889 are at 1 to 4, and 2130969691 to 2130969693 at 7 to 9.
     */
    public static final int[] styleableIdsMUpper2 = new int[]{16843277, 2130968886, 2130968887, 2130968888, 2130968889, 2130969312, 2130969380, 2130969691,
            2130969692, 2130969693};
    public static final int[] styleableIdsV2 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969079, 2130969088, 2130969089, 2130969096,
            2130969097, 2130969101};
    /**
     * Twelve ids. 2130968746 to 2130968748 fill positions 3 to 5, after 2130968725 and 2130968744
     * at 1 and 2.
     */
    public static final int[] styleableIdsG3 = new int[]{16843237, 2130968725, 2130968744, 2130968746, 2130968747, 2130968748, 2130969396, 2130969427,
            2130969430, 2130969481, 2130969487, 2130969488};
    /**
     * Holds the same two values as styleableIdsK3 declared just below, yet is a separate array
     * object. == between them is false while Arrays.equals is true, and writing to one leaves the
     * other unchanged.
     */
    public static final int[] styleableIdsH3 = new int[]{2130968720, 2130969662};
    public static final int[] styleableIdsK3 = new int[]{2130968720, 2130969662};
    /**
     * Two ids, 2130969427 and 2130969430. They also appear as an adjacent pair in larger arrays,
     * such as styleableIdsGUpper at positions 16 and 17.
     */
    public static final int[] styleableIdsN3 = new int[]{2130969427, 2130969430};
    /**
     * Three ids. It differs from styleableIdsU3 only at position 0 (16843958 here, 16842804
     * there), so positions 1 and 2 hold the same ids in both.
     */
    public static final int[] styleableIdsQ3 = new int[]{16843958, 16844159, 2130969185};
    public static final int[] styleableIdsU3 = new int[]{16842804, 16844159, 2130969185};
    public static final int[] styleableIdsY3 = new int[]{2130968783, 2130969104};
    public static final int[] styleableIdsZ3 = new int[]{2130969306, 2130969492, 2130969617};
    /**
     * Six ids, five of which also appear in styleableIdsEUpper3 at other positions. For example,
     * 16843156 is at 2 here and 4 there.
     */
    public static final int[] styleableIdsDUpper3 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] styleableIdsEUpper3 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968591, 2130968612, 2130968614, 2130968626, 2130968837,
            2130969052, 2130969053, 2130969314, 2130969434, 2130969635};
    /**
     * Nine ids. 16843052 to 16843057 fill positions 1 to 6.
     */
    public static final int[] styleableIdsFUpper3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969369, 2130969489};
    /**
     * Six consecutive ids, 2130969268 to 2130969273, so each sits at its value minus 2130969268.
     */
    public static final int[] styleableIdsGUpper3 = new int[]{2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273};
    public static final int[] styleableIdsHUpper3 = new int[]{2130968628, 2130968629, 2130968909, 2130969296, 2130969298, 2130969345, 2130969373, 2130969374,
            2130969375, 2130969651};
    public static final int[] styleableIdsIUpper3 = new int[]{2130969317, 2130969320};
    public static final int[] styleableIdsJUpper3 = new int[]{2130968633, 2130968874, 2130969111, 2130969274, 2130969297, 2130969438};
    public static final int[] styleableIdsKUpper3 = new int[]{2130968891, 2130969112};
    public static final int[] styleableIdsLUpper3 = new int[]{2130969541, 2130969542, 2130969543};
    /**
     * Eleven ids. Like styleableIdsDUpper it starts with 2130968658 as its only value below
     * 2130968926, so 2130968926 is at position 1 in both.
     */
    public static final int[] styleableIdsMUpper3 = new int[]{2130968658, 2130968926, 2130969078, 2130969083, 2130969084, 2130969087, 2130969099, 2130969100,
            2130969101, 2130969108, 2130969260};
    public static final int[] styleableIdsYUpper3 = new int[]{2130969026, 2130969261};
    /**
     * 23 ids. It shares many values with styleableIdsMUpper3, but its three leading smaller ids
     * push them later: 2130969078 is at 5 here and 2 in styleableIdsMUpper3.
     */
    public static final int[] styleableIdsZUpper3 = new int[]{16842964, 16842973, 16843039, 2130968926, 2130969026, 2130969078, 2130969080, 2130969082,
            2130969083, 2130969084, 2130969085, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092,
            2130969093, 2130969094, 2130969098, 2130969101, 2130969260, 2130969427, 2130969430};
    public static final int[] styleableIdsA4 = new int[]{2130968780, 2130969540};
    /**
     * 19 ids. 2130969465 to 2130969469 fill positions 11 to 15, and 2130969636 to 2130969638 fill
     * 16 to 18.
     */
    public static final int[] styleableIdsB4 = new int[]{2130968640, 2130968906, 2130968907, 2130968908, 2130969184, 2130969250, 2130969257, 2130969302,
            2130969310, 2130969322, 2130969397, 2130969465, 2130969466, 2130969467, 2130969468, 2130969469,
            2130969636, 2130969637, 2130969638};
    public static final int[] styleableIdsC4 = new int[]{16843126, 16843465, 2130969326};
    /**
     * A single id, so position 0 is the only valid index. The same holds for styleableIdsF4,
     * styleableIdsK4, styleableIdsL4 and styleableIdsRUpper4.
     */
    public static final int[] styleableIdsD4 = new int[]{2130969478};
    public static final int[] styleableIdsE4 = new int[]{16842972, 16843551, 2130969153, 2130969297, 2130969672};
    public static final int[] styleableIdsF4 = new int[]{2130969245};
    public static final int[] styleableIdsH4 = new int[]{2130969265, 2130969665};
    public static final int[] styleableIdsI4 = new int[]{2130969328, 2130969334};
    /**
     * Twelve ids. 2130968965 to 2130968969 fill positions 3 to 7.
     */
    public static final int[] styleableIdsJ4 = new int[]{16842948, 16842987, 16842993, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969,
            2130969113, 2130969395, 2130969460, 2130969471};
    public static final int[] styleableIdsK4 = new int[]{2130969075};
    public static final int[] styleableIdsL4 = new int[]{2130968677};
    /**
     * 17 ids. The first four are smaller ids, so 2130968785 begins at position 4.
     */
    public static final int[] styleableIdsN4 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968785, 2130968828, 2130968892, 2130969022,
            2130969054, 2130969110, 2130969376, 2130969377, 2130969411, 2130969412, 2130969490, 2130969499,
            2130969673};
    /**
     * Ten ids. 2130968856 to 2130968860 are at 0 to 4, then 2130968862 to 2130968866 at 5 to 9.
     * From 2130968862 on, a position is the value minus 2130968857.
     */
    public static final int[] styleableIdsO4 = new int[]{2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968862, 2130968863, 2130968864,
            2130968865, 2130968866};
    /**
     * Eleven ids. The first seven are the consecutive values 2130968844 to 2130968850, so position
     * k holds 2130968844 + k for k from 0 to 6.
     */
    public static final int[] styleableIdsZ4 = new int[]{2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850, 2130969427,
            2130969430, 2130969487, 2130969488};
    /**
     * 22 ids, positions 0 to 21. 2130969595 to 2130969599 fill positions 9 to 13.
     */
    public static final int[] styleableIdsAUpper4 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969024, 2130969025, 2130969106, 2130969107,
            2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969603, 2130969604, 2130969605,
            2130969609, 2130969641, 2130969642, 2130969643, 2130969645};
    public static final int[] styleableIdsBUpper4 = new int[]{2130969457, 2130969458, 2130969459};
    /**
     * Eight ids. 2130968926 is at position 6, after six smaller values.
     */
    public static final int[] styleableIdsCUpper4 = new int[]{16843039, 2130968613, 2130968630, 2130968655, 2130968658, 2130968659, 2130968926, 2130969251};
    public static final int[] styleableIdsLUpper4 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969363};
    public static final int[] styleableIdsMUpper4 = new int[]{16842960, 2130968835};
    /**
     * Holds the same six values as styleableIdsH in a separate array. An edit to either does not
     * reach the other.
     */
    public static final int[] styleableIdsNUpper4 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleableIdsOUpper4 = new int[]{16843161};
    public static final int[] styleableIdsPUpper4 = new int[]{2130968893};
    /**
     * 14 ids. 2130969600 to 2130969602 are at positions 8 to 10.
     */
    public static final int[] styleableIdsQUpper4 = new int[]{16843044, 16843045, 16843074, 2130969439, 2130969464, 2130969501, 2130969504, 2130969506,
            2130969600, 2130969601, 2130969602, 2130969640, 2130969647, 2130969648};
    public static final int[] styleableIdsRUpper4 = new int[]{2130969662};
    public static final int[] styleableIdsSUpper4 = new int[]{16842754, 16842994, 16843087};
    /**
     * 26 ids, positions 0 to 25. 2130969513 to 2130969535 are consecutive at 0 to 22, so up to
     * there a position is the value minus 2130969513. The last three values follow at 23 to 25.
     */
    public static final int[] styleableIdsTUpper4 = new int[]{2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520,
            2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969527, 2130969528,
            2130969529, 2130969530, 2130969531, 2130969532, 2130969533, 2130969534, 2130969535, 2130969537,
            2130969538, 2130969539};
    /**
     * 16 ids. The first twelve are smaller ids, so 2130968992 is at position 12.
     */
    public static final int[] styleableIdsU5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968992, 2130969001, 2130969544, 2130969578};
    public static final int[] styleableIdsIUpper5 = new int[]{2130969576};
    /**
     * 65 ids, positions 0 to 64. Five smaller ids come first, so the run 2130968695 to 2130968705
     * fills positions 5 to 15.
     */
    public static final int[] styleableIdsKUpper5 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130968695, 2130968696, 2130968697, 2130968698,
            2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968867,
            2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968930, 2130968931, 2130968932,
            2130968933, 2130968934, 2130968935, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943,
            2130968944, 2130968945, 2130968948, 2130969028, 2130969029, 2130969030, 2130969031, 2130969038,
            2130969039, 2130969040, 2130969041, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
            2130969353, 2130969354, 2130969355, 2130969366, 2130969367, 2130969368, 2130969427, 2130969430,
            2130969473, 2130969474, 2130969475, 2130969476, 2130969477, 2130969496, 2130969497, 2130969498};
    public static final int[] styleableIdsWUpper6 = new int[]{16842804, 2130968936, 2130968937};
    /**
     * 30 ids. 2130968838 to 2130968843 sit at positions 5 to 10; styleableIdsA holds the same run
     * at 3 to 8.
     */
    public static final int[] styleableIdsA7 = new int[]{16842927, 16843072, 2130968714, 2130968793, 2130968794, 2130968838, 2130968839, 2130968840,
            2130968841, 2130968842, 2130968843, 2130969203, 2130969204, 2130969252, 2130969260, 2130969304,
            2130969305, 2130969363, 2130969491, 2130969493, 2130969494, 2130969616, 2130969620, 2130969621,
            2130969622, 2130969623, 2130969624, 2130969625, 2130969626, 2130969627};
    /**
     * Seven ids. Six are smaller ids, so 2130968658 is last, at position 6.
     */
    public static final int[] styleableIdsB7 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968658};
    /**
     * Twelve ids. 16843552 to 16843560 fill positions 0 to 8. styleableIdsA2 holds that run at 1
     * to 9 because it starts with 16843551.
     */
    public static final int[] styleableIdsC7 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969649};
    public static final int[] styleableIdsD7 = new int[]{16842960, 2130968647, 2130968831, 2130968832, 2130968922, 2130969112, 2130969294, 2130969345,
            2130969472, 2130969650, 2130969652};
    /**
     * Five ids. 2130969389 to 2130969392 fill positions 1 to 4.
     */
    public static final int[] styleableIdsE7 = new int[]{2130968835, 2130969389, 2130969390, 2130969391, 2130969392};
    public static final int[] styleableIdsF7 = new int[]{16842752, 16842970, 2130969330, 2130969333, 2130969590};
    /**
     * Three ids. 2130968658 and 2130968659 are at 1 and 2 here and in styleableIdsV1, but at 6 and
     * 7 in styleableIdsO2.
     */
    public static final int[] styleableIdsG7 = new int[]{16842964, 2130968658, 2130968659};
    /**
     * A single id, 16842948, which also opens styleableIdsJ1, styleableIdsK1, styleableIdsM1,
     * styleableIdsF2 and styleableIdsJ4.
     */
    public static final int[] styleableIdsH7 = new int[]{16842948};
    /**
     * Three ids. 16842994 is at position 1 here, at 0 in styleableIdsG and at 1 in
     * styleableIdsSUpper4.
     */
    public static final int[] styleableIdsI7 = new int[]{16842960, 16842994, 16842995};
    /**
     * CameraController's attributes (res/values/camera_attrs.xml, pinned in public.xml): arrow
     * colour, arrow stroke, inner fill, inner stroke colour and width, outer fill, outer stroke
     * colour and width, at positions 0 to 7. aapt v1 keeps attributes in type 0x01, so these
     * pinned ids sit below 0x7F040000.
     */
    public static final int[] attrIdSetHiC = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975};
}
