/*
 * Decodes two raw byte arrays from a transceiver module's memory into display text, flags and
 * scaled numbers. adr50 supplies identity, capability, length and option fields plus two
 * checksums. adr51 supplies alarm and warning thresholds, calibration constants, live readings,
 * status bits and its own checksum. Every getter reads the arrays afresh, so there is no cached
 * state and no required call order. The numeric paths meet in the calc methods: a raw 16-bit value
 * from adr51 is scaled either by a fixed divisor or by slope, offset or polynomial constants from
 * adr51, chosen by the external calibration bit in adr50 byte 92.
 */
package eu.torrivan.annalisaremote;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class SFPData {
    /**
     * Identity and capability bytes, read at indexes up to 95 (the ccExtOK checksum byte), so the
     * array needs at least 96 entries or getters throw ArrayIndexOutOfBoundsException.
     */
    private final byte[] adr50;
    /**
     * Threshold, calibration, live reading and status bytes, read at indexes up to 110, so at
     * least 111 entries are needed.
     */
    private final byte[] adr51;

    /**
     * Keeps the caller's arrays themselves, with no copy and no length check, so later changes to
     * them show through in every getter, and a short array fails only when a getter reads past its
     * end.
     */
    public SFPData(byte[] adr50, byte[] adr51) {
        this.adr50 = adr50;
        this.adr51 = adr51;
    }

    public String getTransceiverType() {
        // A Java switch on a byte compares signed values, so 0x80 to 0xFF arrive as negatives and,
        // like every other unlisted code, reach the default.
        switch (adr50[0]) {
            case 0x0: return "Unknown/Unspecified";
            case 0x01: return "GBIC";
            case 0x02: return "Soldered to motherboard";
            case 0x03: return "SFP/SFP+";
            case 0x04: return "300 pin XBI";
            case 0x05: return "Xenpak";
            case 0x06: return "XFP";
            case 0x07: return "XFF";
            case 0x08: return "XFP-E";
            case 0x09: return "XPak";
            case 0x0A: return "X2";
            case 0x0B: return "DWDM-SFP/DWDM-SFP+";
            case 0x0C: return "QSFP";
            case 0x7F: return "Reserved/unallocated";
            default: return "Vendor specific";
        }
    }

    public String getExtendedIdentifier() {
        // Only codes 0 to 7 are named; any other, including bytes 0x80 to 0xFF seen as negatives,
        // falls to Unallocated.
        switch (adr50[1]) {
            case 0x00: return "GBIC definition not specified";
            case 0x01: return "MOD_DEF 1";
            case 0x02: return "MOD_DEF 2";
            case 0x03: return "MOD_DEF 3";
            case 0x04: return "MOD_DEF 4";
            case 0x05: return "MOD_DEF 5";
            case 0x06: return "MOD_DEF 6";
            case 0x07: return "MOD_DEF 7";
            default: return "Unallocated";
        }
    }

    public String getConnector() {
        byte c = adr50[2];
        switch (c) {
            case 0x00: return "Unknown or unspecified";
            case 0x01: return "SC";
            case 0x02: return "Fibre Channel Style 1 copper connector";
            case 0x03: return "Fibre Channel Style 2 copper connector";
            case 0x04: return "BNC/TNC";
            case 0x05: return "Fibre Channel coaxial headers";
            case 0x06: return "FiberJack";
            case 0x07: return "LC";
            case 0x08: return "MT-RJ";
            case 0x09: return "MU";
            case 0x0A: return "SG";
            case 0x0B: return "Optical pigtail";
            case 0x0C: return "MPO Parallel Optic";
            case 0x20: return "HSSDC II";
            case 0x21: return "Copper pigtail";
            case 0x22: return "RJ45";
            default:
                // The byte is converted to unsigned first because, as a signed byte, 0x80 to 0xFF
                // would be negative and fail this comparison.
                if (Util.toUnsignedInt(adr50[2]) >= 0x80) {     // 0x80 to 0xFF reserved for vendor specific
                    return "Vendor specific";
                }
                else {
                    return "Unallocated";
                }
        }
    }

    public String getTransceiverCodes() {
        // Each set bit appends one line ending in a newline. Byte 36 flags come first, then bytes
        // 3 to 10 in order, with at most one derived SONET line inserted after byte 5. With no
        // bits set the result is the empty string.
        StringBuilder result = new StringBuilder();

        // Masking the sign-extended byte with a single bit of 128 or less gives the same result as
        // masking the unsigned byte, so negative bytes test correctly here and in every check
        // below.
        if ((adr50[36] & 4) > 0) {
            result.append("P1I1-2D1 (per G959.1)\n");
        }
        if ((adr50[36] & 2) > 0) {
            result.append("P1S2-2D2 (per G959.1)\n");
        }
        if ((adr50[36] & 1) > 0) {
            result.append("P1L1-2D2 (per G959.1)\n");
        }

        if ((adr50[3] & 128) > 0) {
            result.append("10G Base-ER\n");
        }
        if ((adr50[3] & 64) > 0) {
            result.append("10G Base-LRM\n");
        }
        if ((adr50[3] & 32) > 0) {
            result.append("10G Base-LR\n");
        }
        if ((adr50[3] & 16) > 0) {
            result.append("10G Base-SR\n");
        }
        if ((adr50[3] & 8) > 0) {
            result.append("1X SX\n");
        }
        if ((adr50[3] & 4) > 0) {
            result.append("1X LS\n");
        }
        if ((adr50[3] & 2) > 0) {
            result.append("1X Copper Active\n");
        }
        if ((adr50[3] & 1) > 0) {
            result.append("1X Copper Passive\n");
        }
        if ((adr50[4] & 128) > 0) {
            result.append("ESCON NMF, 1310nm LED\n");
        }
        if ((adr50[4] & 64) > 0) {
            result.append("ESCON SMF, 1310nm Lader\n");
        }
        if ((adr50[4] & 32) > 0) {
            result.append("OC-192, short reach\n");
        }
        if ((adr50[4] & 4) > 0) {
            result.append("OC-48, long reach\n");
        }
        if ((adr50[4] & 2) > 0) {
            result.append("OC-48, intermediate reach\n");
        }
        if ((adr50[4] & 1) > 0) {
            result.append("OC-48, short reach\n");
        }
        if ((adr50[5] & 128) > 0) {
            result.append("(Unallocated)\n");
        }
        if ((adr50[5] & 64) > 0) {
            result.append("OC-12, single mode, long reach\n");
        }
        if ((adr50[5] & 32) > 0) {
            result.append("OC-12, single mode, inter. reach\n");
        }
        if ((adr50[5] & 16) > 0) {
            result.append("OC-12, short reach\n");
        }
        if ((adr50[5] & 8) > 0) {
            result.append("(Unallocated)\n");
        }
        if ((adr50[5] & 4) > 0) {
            result.append("OC-3, single mode, long reach\n");
        }
        if ((adr50[5] & 2) > 0) {
            result.append("OC-3, single mode, inter. reach\n");
        }
        if ((adr50[5] & 1) > 0) {
            result.append("OC-3, short reach\n");
        }

        // Bits 3 and 4 of byte 4 form a two-bit code; the shift may sign-extend, but & 3 drops
        // everything above. Example: byte 4 = 0x11 gives (0x11 >> 3) & 3 = 2, and since bit 0
        // (OC-48 short reach) is also set, the first branch appends "SONET SR-1 compliant".
        int lengthCode = (adr50[4] >> 3) & 3;
        // The branches are exclusive and are tried short, then intermediate, then long reach, so
        // at most one SONET line is added even when several reach bits are set; a code with no
        // matching case adds nothing.
        if ((adr50[4] & 32) > 0 || (adr50[4] & 1) > 0 || (adr50[5] & 16) > 0 || (adr50[5] & 1) > 0) {   // OC-192, OC-48, OC-12 or OC-3 short reach bits set.
            if (lengthCode == 0) {
                result.append("SONET SR compliant\n");
            }
            else if (lengthCode == 2) {
                result.append("SONET SR-1 compliant\n");
            }
        }
        else if ((adr50[4] & 2) > 0 || (adr50[5] & 32) > 0 || (adr50[5] & 2) > 0) {    // OC-48, OC-12, or OC-3, single mode, intermediate reach.
            if (lengthCode == 2) {
                result.append("SONET IR-1 compliant\n");
            }
            else if (lengthCode == 1) {
                result.append("SONET IR-2 compliant\n");
            }
        }
        else if ((adr50[4] & 4) > 0 || (adr50[5] & 64) > 0 || (adr50[5] & 4) > 0) {     // OC-48, OC-12, or OC-3, single mode, long reach.
            if (lengthCode == 2) {
                result.append("SONET LR-1 compliant\n");
            }
            else if (lengthCode == 1) {
                result.append("SONET LR-2 compliant\n");
            }
            else if (lengthCode == 3) {
                result.append("SONET LR-3 compliant\n");
            }
        }

        if ((adr50[6] & 128) > 0) {
            result.append("BASE-PX\n");
        }
        if ((adr50[6] & 64) > 0) {
            result.append("BASE-BX10\n");
        }
        if ((adr50[6] & 32) > 0) {
            result.append("100BASE-FX\n");
        }
        if ((adr50[6] & 16) > 0) {
            result.append("100BASE-LX/LX10\n");
        }
        if ((adr50[6] & 8) > 0) {
            result.append("1000BASE-T\n");
        }
        if ((adr50[6] & 4) > 0) {
            result.append("1000BASE-CX\n");
        }
        if ((adr50[6] & 2) > 0) {
            result.append("1000BASE-LX\n");
        }
        if ((adr50[6] & 1) > 0) {
            result.append("1000BASE-SX\n");
        }
        if ((adr50[7] & 128) > 0) {
            result.append("FC very long distance (V)\n");
        }
        if ((adr50[7] & 64) > 0) {
            result.append("FC short distance (S)\n");
        }
        if ((adr50[7] & 32) > 0) {
            result.append("FC intermediate distance (I)\n");
        }
        if ((adr50[7] & 16) > 0) {
            result.append("FC long distance (L)\n");
        }
        if ((adr50[7] & 8) > 0) {
            result.append("FC medium distance (M)\n");
        }
        if ((adr50[7] & 4) > 0) {
            result.append("Shortwave lase, linear Rx (SA)\n");
        }
        if ((adr50[7] & 2) > 0) {
            result.append("Longwave laser (LC)\n");
        }
        if ((adr50[7] & 1) > 0) {
            result.append("Electrical inter-enclosure (EL)\n");
        }
        if ((adr50[8] & 128) > 0) {
            result.append("Electrical intra-enclosure (EL)\n");
        }
        if ((adr50[8] & 64) > 0) {
            result.append("Shortwave laser w/o OFC (SN)\n");
        }
        if ((adr50[8] & 32) > 0) {
            result.append("Shortwave laser with OFC (SL)\n");
        }
        if ((adr50[8] & 16) > 0) {
            result.append("Longwave laser (LL)\n");
        }
        if ((adr50[8] & 8) > 0) {
            result.append("SFP+ Active Cable\n");
        }
        if ((adr50[8] & 4) > 0) {
            result.append("SFP+ Passive Cable\n");
        }
        if ((adr50[8] & 2) > 0) {
            result.append("(Unallocated)\n");
        }
        if ((adr50[8] & 1) > 0) {
            result.append("(Unallocated)\n");
        }
        if ((adr50[9] & 128) > 0) {
            result.append("FC Twin Axial Pair (TW)\n");
        }
        if ((adr50[9] & 64) > 0) {
            result.append("FC Twisted Pair (TP)\n");
        }
        if ((adr50[9] & 32) > 0) {
            result.append("FC Miniature Coax (MI)\n");
        }
        if ((adr50[9] & 16) > 0) {
            result.append("FC Video Coax (TV)\n");
        }
        if ((adr50[9] & 8) > 0) {
            result.append("FC Multimode, 62.5um (M6)\n");
        }
        if ((adr50[9] & 4) > 0) {
            result.append("FC Multimode, 50um (M5, M5E)\n");
        }
        if ((adr50[9] & 2) > 0) {
            result.append("(Unallocated)\n");
        }
        if ((adr50[9] & 1) > 0) {
            result.append("FC Single Mode (SM)\n");
        }
        if ((adr50[10] & 128) > 0) {
            result.append("1200 MBytes/s\n");
        }
        if ((adr50[10] & 64) > 0) {
            result.append("800M Bytes/s\n");
        }
        if ((adr50[10] & 32) > 0) {
            result.append("1600 MBytes/s\n");
        }
        if ((adr50[10] & 16) > 0) {
            result.append("400 MBytes/s\n");
        }
        if ((adr50[10] & 8) > 0) {
            result.append("3200 MBytes/s\n");
        }
        if ((adr50[10] & 4) > 0) {
            result.append("200 MBytes/s\n");
        }
        if ((adr50[10] & 2) > 0) {
            result.append("(Unallocated)\n");
        }
        if ((adr50[10] & 1) > 0) {
            result.append("100 MBytes/s\n");
        }

        // trim strips the trailing newline left by the last appended line.
        return result.toString().trim();
    }

    public String getEncodings() {
        // Unlisted codes, including bytes 0x80 to 0xFF seen as negatives, return Unallocated.
        switch (adr50[11]) {
            case 0x00:
                return "Unspecified";
            case 0x01:
                return "8B/10B";
            case 0x02:
                return "4B/5B";
            case 0x03:
                return "NRZ";
            case 0x04:
                return "Manchester";
            case 0x05:
                return "SONET Scrambled";
            case 0x06:
                return "64B/66B";
            default:
                return "Unallocated";
        }
    }

    public String getSignallingRate() {
        // Byte 12 is read unsigned and counts 100 MBd steps: 0x67 (103) gives "10300 MBd", and 0
        // gives "0 MBd".
        int temp = Util.toUnsignedInt(adr50[12]);
        if (temp == 0xFF) {
            // Actual rate >25.4GBd, read and adjust the bit rate from byte 66.
            return null;
        }
        else {
            return temp * 100 + " MBd";
        }
    }

    public String getRateIdentifier() {
        switch (adr50[13]) {
            case 0:
                return "Unspecified";
            case 1:
                return "Defined for SFF-8079 (4/2/1G Rate_Select & AS0/AS1)";
            case 2:
                return "Defined for SFF-8431 (8/4/2G Rx Rate_Select only)";
            case 4:
                return "Defined for SFF-8431 (8/4/2G Tx Rate_Select only)";
            case 6:
                return "Defined for SFF-8431 (8/4/2G Independent Rx & Tx Rate_select)";
            case 8:
                return "Defined for FC-PI-5 (16/8/4G Rx Rate_select only) High=16G only, Low=8G/4G";
            case 10:
                return "Defined for FC-PI-5 (16/8/4G Independent Rx, Tx Rate_select) High=16G only, Low=8G/4G";
            case 12:
                return "Defined for FC-PI-6 (32/16/8G Independent Rx, Tx Rate_Select), High=32G only, Low = 16G/8G";
            case 15:
                return "Defined for G959.1 and SFF-8431 (10/8G Independent Rx and Tx Rate_Select controlling the operation or locking modes of the internal signal conditioner, retimer or CDR, according to the logic table defined in Table 3.18b or vendor specific). High Bit Rate = 10G NRZ, (9.95-11.3 Gb/s); Low Bit Rate = 8.5 Gb/s.";
            default:
                // Codes below 15 that are not listed, such as 3, give "Unspecified"; 16 and above
                // give "Unallocated".
                if (adr50[13] < 0x0f) {
                    return "Unspecified";
                }
                return "Unallocated";
        }
    }

    public String getLengthSMF() {
        // Byte 14 wins whenever it is non-zero, and byte 15 is consulted only when it is zero.
        // Example: byte 14 = 0 and byte 15 = 20 give "2000 m"; both zero give null.
        if (adr50[14] != 0) {
            // Length in km
            return (adr50[14] & 0xFF) + " km";
        } else {
            // Length in 100s m
            if (adr50[15] == 0) {
                return null;
            } else {
                return (adr50[15] & 0xFF) * 100 + " m";
            }
        }
    }

    public String getLength50um() {
        // Zero means no length is given, so null is returned; otherwise the unsigned byte counts
        // 10 m steps, so 30 gives "300 m".
        if (adr50[16] == 0) {
            return null;
        } else {
            return (adr50[16] & 0xFF) * 10 + " m";
        }
    }

    public String getLength625um() {
        // Same zero check and 10 m scaling as getLength50um, applied to byte 17; the next two
        // methods do the same for bytes 18 and 19.
        if (adr50[17] == 0) {
            return null;
        } else {
            return (adr50[17] & 0xFF) * 10 + " m";
        }
    }

    public String getLengthOM4() {
        if (adr50[18] == 0) {
            return null;
        } else {
            return (adr50[18] & 0xFF) * 10 + " m";
        }
    }

    public String getLengthOM3() {
        if (adr50[19] == 0) {
            return null;
        } else {
            return (adr50[19] & 0xFF) * 10 + " m";
        }
    }

    public String getVendorName() {
        try {
            // Sixteen bytes from offset 20 are decoded as ASCII; trim removes trailing space
            // padding and any NUL or other control characters at either end.
            return new String(adr50, 20, 16, "US-ASCII").trim();
        }
        catch (UnsupportedEncodingException e) {
            return null;    // This, and the other similar methods below, shouldn't actually happen.
        }
    }

    public String getVendorOUI() {
        // Formatter prints a negative Byte for %X as its unsigned value, so a byte of 0x80 appears
        // as 80, always two digits.
        return String.format("%02X-%02X-%02X", adr50[37], adr50[38], adr50[39]);
    }

    public String getVendorPartNumber() {
        try {
            return new String(adr50, 40, 16, "US-ASCII").trim();
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public String getVendorRevision() {
        try {
            return new String(adr50, 56, 4, "US-ASCII").trim();
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public boolean isActiveCable() {
        // Tests the same bit that makes getTransceiverCodes append "SFP+ Active Cable";
        // isPassiveCable below matches "SFP+ Passive Cable" the same way.
        return (adr50[8] & 8) > 0;
    }

    public boolean isPassiveCable() {
        return (adr50[8] & 4) > 0;
    }

    public String getWavelength() {
        // Unsigned 16-bit value over bytes 60 and 61
        int temp = ((adr50[60] & 0xFF) << 8) | (adr50[61] & 0xFF);
        return temp + " nm";
    }

    /**
     * Byte 60 is also the high byte read by getWavelength; this class does not choose between the
     * two readings, so both can be called on the same data. The last line has no newline, trim
     * removes any left by earlier lines, and with no bits set the result is empty.
     */
    public String getActiveCableCompliance() {
        StringBuilder result = new StringBuilder();

        if ((adr50[60] & 8) > 0) {
            result.append("Compliant to FC-PI-4 Limiting\n");
        }
        if ((adr50[60] & 4) > 0) {
            result.append("Compliant to SFF-8431 Limiting\n");
        }
        if ((adr50[60] & 2) > 0) {
            result.append("Compliant to FC-PI-4 Appendix H\n");
        }
        if ((adr50[60] & 1) > 0) {
            result.append("Compliant to SFF-8431 Appendix E");
        }

        return result.toString().trim();
    }

    /**
     * Reads only bits 1 and 0 of byte 60, the same two flags that getActiveCableCompliance also
     * reports.
     */
    public String getPassiveCableCompliance() {
        StringBuilder result = new StringBuilder();

        if ((adr50[60] & 2) > 0) {
            result.append("Compliant to FC-PI-4 Appendix H\n");
        }
        if ((adr50[60] & 1) > 0) {
            result.append("Compliant to SFF-8431 Appendix E");
        }

        return result.toString().trim();
    }

    public boolean ccOK() {
        // This is a very simple checksum.

        byte ccCheck = 0;
        // Summing into a byte wraps modulo 256, so only the low eight bits of the sum of bytes 0
        // to 62 are compared with byte 63. Example: a sum of 0x1A3 wraps to 0xA3, which matches a
        // stored byte 0xA3 because both hold the same signed value.
        for (int i = 0; i < 63; i++) {
            ccCheck += adr50[i];
        }
        return (ccCheck == adr50[63]);
    }

    // adr50[64] - Options

    public boolean getPagingImplemented() {
        // Each getter in this group tests one bit of byte 64, from bit 4 down to bit 0, and
        // returns true when it is set.
        return (adr50[64] & 16) > 0;
    }

    public boolean getRetimerIndicator() {
        return (adr50[64] & 8) > 0;
    }

    public boolean getCooledTransceiver() {
        return (adr50[64] & 4) > 0;
    }

    public String getPowerLevel() {
        // Bit 1 clear reports Power Level 1; no other level can be returned.
        return (adr50[64] & 2) > 0 ? "Power Level 2" : "Power Level 1";
    }

    public boolean getLinearRXOutput() {
        return (adr50[64] & 1) > 0;
    }

    // adr50[65] Options

    public boolean getRDTImplemented() {
        // Bits 7 down to 1 of byte 65 map one each to these seven getters; bit 0 is not read.
        return (adr50[65] & 0x80) > 0;
    }

    public boolean getTunableTransmitter() {
        return (adr50[65] & 0x40) > 0;
    }

    public boolean getRateSelectImplemented() {
        return (adr50[65] & 0x20) > 0;
    }

    public boolean getTXDisableImplemented() {
        return (adr50[65] & 0x10) > 0;
    }

    public boolean getTXFaultImplemented() {
        return (adr50[65] & 0x08) > 0;
    }

    public boolean getSignalDetectImplemented() {
        return (adr50[65] & 0x04) > 0;
    }

    public boolean getLoSImplemented() {
        return (adr50[65] & 0x02) > 0;
    }

    public String getExtendedSignallingRate() {
        int temp = Util.toUnsignedInt(adr50[12]);
        // Both bytes are read unsigned. Example: byte 12 = 0xFF and byte 66 = 104 give 104 * 250 =
        // "26000 MBd"; with byte 12 = 0x67 the same byte 66 gives "+104%".
        int temp2 = Util.toUnsignedInt(adr50[66]);

        // When byte 12 is 0xFF this byte is a rate in units of 250 MBd; otherwise it is a
        // percentage margin above the nominal rate.
        if (temp == 0xFF) {
            // Actual rate >25.4GBd (This field, in units of 250 MBd)
            return temp2 * 250 + " MBd";
        }
        else {
            return "+" + temp2 + "%";
        }
    }

    public String getRateRange() {
        int temp = Util.toUnsignedInt(adr50[67]);
        // When byte 12 is 0xFF this byte is a symmetric range around the rate of byte 66;
        // otherwise it is a percentage margin below the nominal rate.
        if (Util.toUnsignedInt(adr50[12]) == 0xFF) {
            // Example: byte 67 = 5 gives "+-5%" when byte 12 is 0xFF and "-5%" otherwise.
            return "+-" + temp + "%";
        }
        else {
            return "-" + temp + "%";
        }
    }

    public String getVendorSN() {
        try {
            return new String(adr50, 68, 16, "US-ASCII").trim();
        }
        catch (UnsupportedEncodingException e) {
            return null;    // Shouldn't actually happen
        }
    }

    public String getDateCode() {
        try {
            // Eight ASCII characters from offset 84 are returned as stored, after trim; no date
            // parsing is done.
            return new String(adr50, 84, 8, "US-ASCII").trim();
        }
        catch (UnsupportedEncodingException e) {
            return null;    // Shouldn't actually happen
        }
    }

    public boolean hasDMM() {
        // Bits 6 to 3 of byte 92 are read by this and the next four methods.
        // hasExternalCalibration in particular switches every calc method between fixed scaling
        // and the constants stored in adr51.
        return (adr50[92] & 0x40) > 0;
    }

    public boolean hasExternalCalibration() {
        return (adr50[92] & 0x10) > 0;
    }

    public boolean hasInternalCalibration() {
        return (adr50[92] & 0x20) > 0;
    }

    public String getCalibration() {
        // External is checked first, so when bits 4 and 5 are both set the result is "External";
        // neither set gives "None".
        if (hasExternalCalibration()) {
            return "External";
        }
        else {
            return hasInternalCalibration() ? "Internal" : "None";
        }
    }

    public String getMeasurementType() {
        // Bit 3 clear reports "OMA".
        return (adr50[92] & 0x08) > 0 ? "Average Power" : "OMA";
    }

    public boolean hasAlarmsWarnings() {
        // Bits 7 down to 1 of byte 93 map one each to these seven methods; bit 0 is not read.
        return (adr50[93] & 0x80) > 0;
    }

    public boolean hasSoftTXDisable() {
        return (adr50[93] & 0x40) > 0;
    }

    public boolean hasSoftTXFault() {
        return (adr50[93] & 0x20) > 0;
    }

    public boolean hasSoftRXLoS() {
        return (adr50[93] & 0x10) > 0;
    }

    public boolean hasSoftRateSelect() {
        return (adr50[93] & 0x08) > 0;
    }

    public boolean hasApplicationSelectControl() {
        // Soft Application Select Control
        return (adr50[93] & 0x04) > 0;
    }

    public boolean hasRateSelectControl() {
        // Soft Rate Selection Control
        return (adr50[93] & 0x02) > 0;
    }

    public String getSFF8472Compliance() {
        byte x = adr50[94];
        switch (x) {
            case 0x00: return "Digital diagnostic functionality not included or undefined.";
            case 0x01: return "Includes functionality described in Rev 9.3 of SFF-8472.";
            case 0x02: return "Includes functionality described in Rev 9.5 of SFF-8472.";
            case 0x03: return "Includes functionality described in Rev 10.2 of SFF-8472.";
            case 0x04: return "Includes functionality described in Rev 10.4 of SFF-8472.";
            case 0x05: return "Includes functionality described in Rev 11.0 of SFF-8472.";
            case 0x06: return "Includes functionality described in Rev 11.3 of SFF-8472.";
            case 0x07: return "Includes functionality described in Rev 11.4 of SFF-8472.";
            default:
                return "Unallocated";
        }
    }

    public boolean ccExtOK() {
        byte ccCheck = 0;
        // Same wrapping byte sum as ccOK, here over bytes 64 to 94 and checked against byte 95.
        for (int i = 64; i < 95; i++) {
            ccCheck += adr50[i];
        }
        return (ccCheck == adr50[95]);
    }

    /**
     * Temperature callers leave the high byte unmasked, so T is signed. Without external
     * calibration 256 counts make one unit: bytes 0x19, 0x80 give 6528 / 256 = 25.5, and 0xFF,
     * 0x00 give -256 / 256 = -1.0. With it, the slope and signed offset at adr51 bytes 84 to 87
     * are applied to the raw count before the same division.
     */
    public double calcTemperature(int T) {
        if (hasExternalCalibration()) {
            return (getTSlope() * T + getTOffset()) / 256;
        }
        else {
            return T / 256.0;
        }
    }

    /**
     * T is unsigned 0 to 65535. Without external calibration it is divided by 10, so 33000 gives
     * 3300.0; with it, the slope and offset at bytes 88 to 91 are applied first.
     */
    public double calcVoltage(int T) {
        if (hasExternalCalibration()) {
            return (getVSlope() * T + getVOffset()) / 10;
        }
        else {
            return T / 10.0;
        }
    }

    /**
     * Raw counts are doubled in both paths, so 3000 gives 6000.0 uncalibrated. Calibrated values
     * first apply the slope and offset at bytes 76 to 79. Bias and TEC current readings both come
     * through here and share those constants.
     */
    public double calcCurrent(int T) {
        if (hasExternalCalibration()) {
            return (getISlope() * T + getIOffset()) * 2.0;
        }
        else {
            return T * 2.0;
        }
    }

    /**
     * Divides by 10 in both paths. Calibrated values first apply the slope and offset at bytes 80
     * to 83, so raw 5000 with slope 1.0 and offset -10 gives (5000 - 10) / 10 = 499.0.
     */
    public double calcTXPower(int T) {
        if (hasExternalCalibration()) {
            return (getPWRSlope() * T + getPWROffset()) / 10.0;
        }
        else {
            return T / 10.0;
        }
    }

    public double calcRXPower(int T) {
        if (!hasExternalCalibration()) {
            return T / 10.0;
        }
        else {
            // The first coefficient is a double, so every product is evaluated in double
            // arithmetic from left to right and T to the fourth power cannot overflow int. The
            // coefficients are the five floats at adr51 56 to 75, highest power first.
            return (getCalPWR4() * T * T * T * T + getCalPWR3() * T * T * T + getCalPWR2() * T * T + getCalPWR1() * T + getCalPWR0()) / 10;
        }
    }

    public double getTempHighAlarm() {
        // The high byte is left unmasked, so the sign-extended shift yields a signed 16-bit value.
        // The voltage, bias and power thresholds below mask both bytes and so range from 0 to
        // 65535.
        return calcTemperature((adr51[0] << 8) | (adr51[1] & 0xFF));
    }

    public double getTempLowAlarm() {
        return calcTemperature((adr51[2] << 8) | (adr51[3] & 0xFF));
    }

    public double getTempHighWarning() {
        return calcTemperature((adr51[4] << 8) | (adr51[5] & 0xFF));
    }

    public double getTempLowWarning() {
        return calcTemperature((adr51[6] << 8) | (adr51[7] & 0xFF));
    }

    public double getVoltageHighAlarm() {
        return calcVoltage(((adr51[8] & 0xFF) << 8) | (adr51[9] & 0xFF));
    }

    public double getVoltageLowAlarm() {
        return calcVoltage(((adr51[10] & 0xFF) << 8) | (adr51[11] & 0xFF));
    }

    public double getVoltageHighWarning() {
        return calcVoltage(((adr51[12] & 0xFF) << 8) | (adr51[13] & 0xFF));
    }

    public double getVoltageLowWarning() {
        return calcVoltage(((adr51[14] & 0xFF) << 8) | (adr51[15] & 0xFF));
    }

    public double getBiasHighAlarm() {
        // Bias thresholds use calcCurrent, as do the TEC current thresholds at bytes 48 to 55.
        return calcCurrent(((adr51[16] & 0xFF) << 8) | (adr51[17] & 0xFF));
    }

    public double getBiasLowAlarm() {
        return calcCurrent(((adr51[18] & 0xFF) << 8) | (adr51[19] & 0xFF));
    }

    public double getBiasHighWarning() {
        return calcCurrent(((adr51[20] & 0xFF) << 8) | (adr51[21] & 0xFF));
    }

    public double getBiasLowWarning() {
        return calcCurrent(((adr51[22] & 0xFF) << 8) | (adr51[23] & 0xFF));
    }

    public double getTXPowerHighAlarm() {
        return calcTXPower(((adr51[24] & 0xFF) << 8) | (adr51[25] & 0xFF));
    }

    public double getTXPowerLowAlarm() {
        return calcTXPower(((adr51[26] & 0xFF) << 8) | (adr51[27] & 0xFF));
    }

    public double getTXPowerHighWarning() {
        return calcTXPower(((adr51[28] & 0xFF) << 8) | (adr51[29] & 0xFF));
    }

    public double getTXPowerLowWarning() {
        return calcTXPower(((adr51[30] & 0xFF) << 8) | (adr51[31] & 0xFF));
    }

    public double getRXPowerHighAlarm() {
        // RX power thresholds go through calcRXPower, so with external calibration they use the
        // polynomial rather than a slope and offset.
        return calcRXPower(((adr51[32] & 0xFF) << 8) | (adr51[33] & 0xFF));
    }

    public double getRXPowerLowAlarm() {
        return calcRXPower(((adr51[34] & 0xFF) << 8) | (adr51[35] & 0xFF));
    }

    public double getRXPowerHighWarning() {
        return calcRXPower(((adr51[36] & 0xFF) << 8) | (adr51[37] & 0xFF));
    }

    public double getRXPowerLowWarning() {
        return calcRXPower(((adr51[38] & 0xFF) << 8) | (adr51[39] & 0xFF));
    }

    public double getLaserTempHighAlarm() {
        // Laser temperature thresholds are signed like the module temperature thresholds and share
        // calcTemperature with them, including its calibration constants.
        return calcTemperature((adr51[40] << 8) | (adr51[41] & 0xFF));
    }

    public double getLaserTempLowAlarm() {
        return calcTemperature((adr51[42] << 8) | (adr51[43] & 0xFF));
    }

    public double getLaserTempHighWarning() {
        return calcTemperature((adr51[44] << 8) | (adr51[45] & 0xFF));
    }

    public double getLaserTempLowWarning() {
        return calcTemperature((adr51[46] << 8) | (adr51[47] & 0xFF));
    }

    public double getTECCurrentHighAlarm() {
        return calcCurrent(((adr51[48] & 0xFF) << 8) | (adr51[49] & 0xFF));
    }

    public double getTECCurrentLowAlarm() {
        return calcCurrent(((adr51[50] & 0xFF) << 8) | (adr51[51] & 0xFF));
    }

    public double getTECCurrentHighWarning() {
        return calcCurrent(((adr51[52] & 0xFF) << 8) | (adr51[53] & 0xFF));
    }

    public double getTECCurrentLowWarning() {
        return calcCurrent(((adr51[54] & 0xFF) << 8) | (adr51[55] & 0xFF));
    }

    public double getFloat(int offset) {
        // Copies four bytes starting at offset and reads them in ByteBuffer's default big-endian
        // order, so the byte at offset is the most significant, then widens the float to double.
        // An offset beyond length minus 4 throws IndexOutOfBoundsException.
        byte[] temp = new byte[4];
        System.arraycopy(adr51, offset, temp, 0, 4);
        return ByteBuffer.wrap(temp).getFloat();
    }

    public double getCalPWR4() {
        // Coefficient of the fourth power in calcRXPower; the next four getters step by 4 bytes
        // down to the constant term at offset 72.
        return getFloat(56);
    }

    public double getCalPWR3() {
        return getFloat(60);
    }

    public double getCalPWR2() {
        return getFloat(64);
    }

    public double getCalPWR1() {
        return getFloat(68);
    }

    public double getCalPWR0() {
        return getFloat(72);
    }

    public double calSlope(int cal) {
        // Dividing by 256.0 keeps the fraction, so 384 (0x0180) gives 1.5.
        return cal / 256.0;
    }

    public double getSlope(int offset) {
        // The slope is an unsigned 16-bit fixed-point value with the binary point between its
        // bytes, so 0x0100 gives 1.0.
        return calSlope(((adr51[offset] & 0xFF) << 8) | (adr51[offset + 1] & 0xFF));
    }

    public double getISlope() {
        // Slope and offset pairs sit at offsets 76/78 (current), 80/82 (power), 84/86
        // (temperature) and 88/90 (voltage), each value two bytes.
        return getSlope(76);
    }

    public double getPWRSlope() {
        return getSlope(80);
    }

    public double getTSlope() {
        return getSlope(84);
    }

    public double getVSlope() {
        return getSlope(88);
    }

    /**
     * Example: bytes 0xFF, 0xF6 form 65526, which the short cast turns into -10.
     */
    public double getOffset(int offset) {
        // The offset is a signed 16-bit value from -32768 to 32767.
        return (short) (((adr51[offset] & 0xFF) << 8) | (adr51[offset + 1] & 0xFF));
    }

    public double getIOffset() {
        return getOffset(78);
    }

    public double getPWROffset() {
        return getOffset(82);
    }

    public double getTOffset() {
        return getOffset(86);
    }

    public double getVOffset() {
        return getOffset(90);
    }

    public boolean ccDMIOk() {
        // This is a very simple checksum.

        byte ccCheck = 0;
        // Same wrapping byte sum as ccOK, here over adr51 bytes 0 to 94 and checked against byte
        // 95. It covers thresholds and calibration constants but not the live readings from byte
        // 96 on.
        for (int i = 0; i < 95; i++) {
            ccCheck += adr51[i];
        }
        return (ccCheck == adr51[95]);
    }

    public double getTemperature() {
        // Live readings at bytes 96 to 109 use the same signed or unsigned reading and the same
        // calc method as their thresholds, so each reading and its limits are scaled alike.
        return calcTemperature((adr51[96] << 8) | (adr51[97] & 0xFF));
    }

    public double getVoltage() {
        return calcVoltage(((adr51[98] & 0xFF) << 8) | (adr51[99] & 0xFF));
    }

    public double getCurrent() {
        return calcCurrent(((adr51[100] & 0xFF) << 8) | (adr51[101] & 0xFF));
    }

    public double getTXPower() {
        return calcTXPower(((adr51[102] & 0xFF) << 8) | (adr51[103] & 0xFF));
    }

    public double getRXPower() {
        return calcRXPower(((adr51[104] & 0xFF) << 8) | (adr51[105] & 0xFF));
    }

    /**
     * Computes 10 * log10(x * 10) - 40, which equals 10 * log10(x) - 30, so 1000 gives 0.0 and 100
     * gives -10.0. Per Math.log10, zero gives negative infinity and a negative input gives NaN.
     */
    static double mW2dB(double mw) {
        return (Math.log10(mw * 10.0) * 10) - 40.0;
    }

    public double getLaserTemp() {
        return calcTemperature((adr51[106] << 8) | (adr51[107] & 0xFF));
    }

    public double getTECCurrent() {
        return calcCurrent(((adr51[108] & 0xFF) << 8) | (adr51[109] & 0xFF));
    }

    // 0xA2 110 Logic inputs and outputs

    public boolean getTXDisableState() {
        // Each getter in this group tests one bit of adr51 byte 110, from bit 7 down to bit 0,
        // reflecting whatever the array holds when it is called.
        return (adr51[110] & 0x80) > 0;
    }

    public boolean getSoftTXDisable() {
        return (adr51[110] & 0x40) > 0;
    }

    public boolean getRS1State() {
        return (adr51[110] & 0x20) > 0;
    }

    public boolean getRateSelectState() {
        return (adr51[110] & 0x10) > 0;
    }

    public boolean getSoftRateSelectState() {
        return (adr51[110] & 0x08) > 0;
    }

    public boolean getTXFaultState() {
        return (adr51[110] & 0x04) > 0;
    }

    public boolean getRXLoSState() {
        return (adr51[110] & 0x02) > 0;
    }

    public boolean getDataReadyBarState() {
        return (adr51[110] & 0x01) > 0;
    }
}
