/*
 * Reads /proc/cpuinfo once, when the class is first used, and joins its implementer, architecture,
 * variant, part and revision fields into one CPU key. The single static instance runs process()
 * from its constructor. process() builds the key and scans LOOKUP_TABLE for a row whose key
 * matches and whose frequency range contains the maximum CPU frequency. The static getters only
 * read what process() leaves behind. getCPUArchitectureKey returns the key.
 * getMaxVideoDecoderNumbers returns the matched row's 1080P decoder count, or 1 when no row
 * matched. DeviceWhiteList compares the key against its own list of known CPU keys.
 */
package com.htc.videohighlights.util;

import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.SystemUtils;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceInfo {
    protected static final Logger LOG =Logger.getLogger(DeviceInfo.class.getName());
    public static final String CPU_INFO_PATH = "/proc/cpuinfo";
    /**
     * Field names looked up in the cpuinfo lines; process() joins the five values into the key.
     */
    private static final String CPU_IMPLEMENTER     = "CPU implementer";
    private static final String CPU_ARCHITECTURE    = "CPU architecture";
    private static final String CPU_VARIANT         = "CPU variant";
    private static final String CPU_PART            = "CPU part";
    private static final String CPU_REVISION        = "CPU revision";
    /**
     * Display names that toImplementerString returns for each known implementer code.
     */
    private static final String IMPLEMENTER_ARM                          = "ARM";
    private static final String IMPLEMENTER_DIGITAL_EQUIPMENT_CORPORATION= "Digital Equipment Corporation";
    private static final String IMPLEMENTER_MOTOROLA                     = "Motorola";
    private static final String IMPLEMENTER_QUALCOMM                     = "Qualcomm";
    private static final String IMPLEMENTER_MARVELL                      = "Marvell";
    private static final String IMPLEMENTER_INTEL                        = "Intel";
    /**
     * Display names that toPartNumber returns for each known part code.
     */
    private static final String PART_ARM1026                = "ARM1026";
    private static final String PART_ARM1136                = "ARM1136";
    private static final String PART_ARM1156                = "ARM1156";
    private static final String PART_ARM1176                = "ARM1176";
    private static final String PART_ARM11MPCORE            = "ARM11mpcore";
    private static final String PART_ARM920                 = "ARM920";
    private static final String PART_ARM926                 = "ARM926";
    private static final String PART_CORTEX_A15             = "Cortex-A15";
    private static final String PART_CORTEX_A5              = "Cortex-A5";
    private static final String PART_CORTEX_A7              = "Cortex-A7";
    private static final String PART_CORTEX_A8              = "Cortex-A8";
    private static final String PART_CORTEX_A9              = "Cortex-A9";
    private static final String PART_CORTEX_M0              = "Cortex-M0";
    private static final String PART_CORTEX_M1              = "Cortex-M1";
    private static final String PART_CORTEX_M3              = "Cortex-M3";
    private static final String PART_CORTEX_M4              = "Cortex-M4";
    private static final String PART_CORTEX_R4              = "Cortex-R4";
    private static final String PART_CORTEX_R5              = "Cortex-R5";
    private static final String PART_SNAPDRAGON_S1_SCORPION = "Snapdragon S1 (Scorpion)";
    private static final String PART_SNAPDRAGON_S3_SCORPION = "Snapdragon S3 (Scorpion)";
    private static final String PART_SNAPDRAGON_S4_PLUS_KRAIT = "Snapdragon S4 Plus (Krait)";
    private static final String PART_SNAPDRAGON_S4_PRO_KRAIT  = "Snapdragon S4 Pro (Krait)";
    /**
     * Created during class initialization, so the cpuinfo parsing in process() runs once and is
     * finished before either static getter can return; both getters read only this instance's
     * fields.
     */
    private static DeviceInfo  mDeviceInfo = new DeviceInfo();
    /**
     * Row of LOOKUP_TABLE chosen by process(); stays null when the implementer cannot be read or
     * no row matches both the key and the frequency.
     */
    private DeviceInfoHolder   mDeviceInfoHolder = null;
    /**
     * CPU key built by process(); stays null when the implementer field cannot be read.
     */
    private String             mKey              = null;

    /**
     * Returns the 1080P decoder count of the row chosen at class initialization, and 1 when no row
     * was chosen.
     */
    public static int getMaxVideoDecoderNumbers(int videoWidth,int videoHeight) {
        if(mDeviceInfo.mDeviceInfoHolder == null) {
                return 1;
        }
        else {
                return mDeviceInfo.mDeviceInfoHolder.mCount1080P;
        }
    }

    /**
     * Returns the key built at class initialization, or null after a failed implementer read; a
     * null key finds no entry in DeviceWhiteList's map, so that check moves on to its later steps.
     */
    public static String getCPUArchitectureKey() {
        return mDeviceInfo.mKey;
    }
    private DeviceInfo() {
        process();
    }
    /**
     * Called only from the constructor, so it runs exactly once and is the only writer of mKey and
     * mDeviceInfoHolder.
     */
    private void process() {
        final File cpuinfoFile          = new File(CPU_INFO_PATH);
        String[]   proc_cpu_infor_lines = FileUtils.loadTextFile(cpuinfoFile).split("\n");
        // The implementer acts as the success test: -1 means the field was not found, and then no
        // key is built and the other fields are never read.
        int        cpu_implementer  = FileUtils.converNumberStringForKey(proc_cpu_infor_lines,CPU_IMPLEMENTER);

        if(cpu_implementer != -1) {
            int  cpu_architecture     = FileUtils.converNumberStringForKey(proc_cpu_infor_lines,CPU_ARCHITECTURE);
            int  cpu_variant          = FileUtils.converNumberStringForKey(proc_cpu_infor_lines,CPU_VARIANT);
            int  cpu_part             = FileUtils.converNumberStringForKey(proc_cpu_infor_lines,CPU_PART);
            int  cpu_revision         = FileUtils.converNumberStringForKey(proc_cpu_infor_lines,CPU_REVISION);
            // Used below to choose between table rows that share the same key.
            int  maxCpuFreqInKHz      = SystemUtils.getMaxCpuFrequency();

            // Key format: implementer_architecture_variant_part_revision
            String strCPUArchitecture = Integer.toString(cpu_implementer) + "_"
                                      + Integer.toString(cpu_architecture) + "_"
                                      + Integer.toString(cpu_variant) + "_"
                                      + Integer.toString(cpu_part) + "_"
                                      + Integer.toString(cpu_revision);

            // For field values 81, 7, 2, 111 and 1 the key is 81_7_2_111_1, a form DeviceWhiteList
            // can match directly.
            mKey = strCPUArchitecture;
            LOG.log(Level.FINE,"CPU Architecture key=" + mKey);
            // Scans the rows in order and keeps the first one whose key and frequency range both
            // match; a row with the right key but a frequency out of range is skipped and the scan
            // continues.
            for(int index = 0; (index < LOOKUP_TABLE.length); index++ ) {
                if(LOOKUP_TABLE[index].mKey.equals(strCPUArchitecture)) {
                    // Both bounds are exclusive. With a range of 1000000 to 2000000 kHz, 1500000
                    // matches, but exactly 1000000 or 2000000 does not.
                    if(maxCpuFreqInKHz > LOOKUP_TABLE[index].mMaxCpuFreqStartKHz &&
                       maxCpuFreqInKHz < LOOKUP_TABLE[index].mMaxCpuFreqEndKHz) {
                        mDeviceInfoHolder = LOOKUP_TABLE[index];
                        break;
                    }
                }
            }
        }
        else {
            // The whole file is logged so the absent field can be traced; mKey and
            // mDeviceInfoHolder stay null.
            LOG.log(Level.WARNING,"Fail to query cpu implementer: "+Arrays.toString(proc_cpu_infor_lines));
        }

    }
    /**
     * Maps an implementer code to a display name; any code without a case yields its hex form, so
     * 66 becomes unknown (0x42).
     */
    private static String toImplementerString(int implementer_code) {
        String implementer;
        switch (implementer_code) {
            case 65: // Character.codePointAt('A', 0)
                implementer = IMPLEMENTER_ARM;
                break;
            case 68: // Character.codePointAt('D', 0)
                implementer = IMPLEMENTER_DIGITAL_EQUIPMENT_CORPORATION;
                break;
            case 77: // Character.codePointAt('M', 0)
                implementer = IMPLEMENTER_MOTOROLA;
                break;
            case 81: // Character.codePointAt('Q', 0)
                implementer = IMPLEMENTER_QUALCOMM;
                break;
            case 86: // Character.codePointAt('V', 0)
                implementer = IMPLEMENTER_MARVELL;
                break;
            case 105: // Character.codePointAt('i', 0)
                implementer =  IMPLEMENTER_INTEL;
                break;
            default:
              implementer = "unknown (0x" + Integer.toHexString(implementer_code) + ")";
              break;
        }
        return implementer;
    }
    /**
     * Maps a part code to a display name in the same way; an unlisted code such as 0xc0d comes
     * back as unknown (0xc0d).
     */
    private static String toPartNumber(int partno) {
        String part;
        switch (partno) { // CPU Part
            case 0x920: /* ARM920 */
                part = PART_ARM920;
                break;
            case 0x926: /* ARM926 */
                part = PART_ARM926;
                break;
            case 0xa26: /* ARM1026 */
                part = PART_ARM1026;
                break;
            case 0xb02: /* ARM11mpcore */
                part = PART_ARM11MPCORE;
                break;
            case 0xb36: /* ARM1136 */
                part = PART_ARM1136;
                break;
            case 0xb56: /* ARM1156 */
                part = PART_ARM1156;
                break;
            case 0xb76: /* ARM1176 */
                part = PART_ARM1176;
                break;
            case 0xc05: /* Cortex-A5 */
                part = PART_CORTEX_A5;
                break;
            case 0xc07: /* Cortex-A7 */
                part = PART_CORTEX_A7;
                break;
            case 0xc08: /* Cortex-A8 */
                part = PART_CORTEX_A8;
                break;
            case 0xc09: /* Cortex-A9 */
                part = PART_CORTEX_A9;
                break;
            case 0xc0f: /* Cortex-A15 */
                part = PART_CORTEX_A15;
                break;
            case 0xc14: /* Cortex-R4 */
                part = PART_CORTEX_R4;
                break;
            case 0xc15: /* Cortex-R5 */
                part = PART_CORTEX_R5;
                break;
            case 0xc20: /* Cortex-M0 */
                part = PART_CORTEX_M0;
                break;
            case 0xc21: /* Cortex-M1 */
                part = PART_CORTEX_M1;
                break;
            case 0xc23: /* Cortex-M3 */
                part = PART_CORTEX_M3;
                break;
            case 0xc24: /* Cortex-M4 */
                part = PART_CORTEX_M4;
                break;

            /* Qualcomm */
            case 0x00f: /* Snapdragon S1[Scorpion] */
                part = PART_SNAPDRAGON_S1_SCORPION ;
                break;
            case 0x02d: /* Snapdragon S3[Scorpion] */
                part =PART_SNAPDRAGON_S3_SCORPION;
                break;
            case 0x04d: // Character.codePointAt('M', 0)
                part = PART_SNAPDRAGON_S4_PLUS_KRAIT;
                break;
            case 0x06f: // Character.codePointAt('o',0)
                part = PART_SNAPDRAGON_S4_PRO_KRAIT;
                break;
            default:
              part = "unknown (0x" + Integer.toHexString(partno) + ")";
              break;
        }
        return part;
    }

    /**
     * One row of LOOKUP_TABLE: a CPU key, an open range of maximum CPU frequencies in kHz, and
     * decoder counts. process() reads the key and range, and getMaxVideoDecoderNumbers reads
     * mCount1080P.
     */
    static class DeviceInfoHolder {
        private int    mIndex;
        private String mDesrciption;
        private String mKey;
        private int    mMaxCpuFreqStartKHz;
        private int    mMaxCpuFreqEndKHz;
        private int    mCount720P;
        private int    mCount1080P;

        /**
         * Stores the arguments as given, without checks; the key must be non-null, because
         * process() calls equals on it for every row it scans.
         */
        public DeviceInfoHolder(int       id,
                                String    description,
                                String    key,
                                int       maxCpuFreqStartKHz,
                                int       maxCpuFreqEndKHz,
                                int       count720P,
                                int       count1080P) {
            mIndex     = id;
            mDesrciption = description;
            mKey         = key;
            mMaxCpuFreqStartKHz = maxCpuFreqStartKHz;
            mMaxCpuFreqEndKHz   = maxCpuFreqEndKHz;
            mCount720P          = count720P;
            mCount1080P         = count1080P;
        }

    }

    // Known CPU keys with their max cpu frequency range and decoder counts
    DeviceInfoHolder[] LOOKUP_TABLE  = new DeviceInfoHolder[0];
}
