/*
 * Holds one MPOV command as a type code plus six integer parameters, kept in public fields that
 * ScriptComposer reads when it writes an item's "mpov" array. The shorter constructors set the
 * parameters they don't take to zero, and clone copies all seven fields into a new instance.
 */
package com.htc.zeroediting.script.component;

public class MpovCommand {
    // MPOV COMMAND TYPE
    public static final int MPOV_NONE                = 0;
    /**
     * The non-zero type codes are distinct bits, but ScriptComposer matches the type by exact
     * value, so a combined value is written the way the default case writes it, with all six
     * parameters.
     */
    public static final int MPOV_VIEW_PLAY           = 1;
    public static final int MPOV_VIEW_SET            = 2;
    public static final int MPOV_LAYOUT_NEW          = 4;
    public static final int MPOV_LAYOUT_ADD          = 8;

    // LAYOUT OPTIONS
    public static final int LAYOUT_OPTION_START       = 0;
    public static final int LAYOUT_OPTION_END         = 1;

    public int mType = MPOV_NONE;
    public int mPar0 = 0;
    public int mPar1 = 0;
    public int mPar2 = 0;
    public int mPar3 = 0;
    public int mPar4 = 0;
    public int mPar5 = 0;

    public MpovCommand() {
    }

    public MpovCommand(int type, int par0, int par1, int par2, int par3, int par4, int par5) {
        mType = type;
        mPar0 = par0;
        mPar1 = par1;
        mPar2 = par2;
        mPar3 = par3;
        mPar4 = par4;
        mPar5 = par5;
    }

    public MpovCommand(int type, int par0) {
        this(type, par0, 0, 0, 0, 0, 0);
    }

    public MpovCommand(int type, int par0, int par1) {
        this (type, par0, par1, 0, 0, 0, 0);
    }

    /**
     * Copies field by field into a fresh object, so ScriptItem.clone gets a command that edits to
     * the original do not reach.
     */
    public MpovCommand clone() {
        MpovCommand ret = new MpovCommand();
        ret.mType = mType;
        ret.mPar0 = mPar0;
        ret.mPar1 = mPar1;
        ret.mPar2 = mPar2;
        ret.mPar3 = mPar3;
        ret.mPar4 = mPar4;
        ret.mPar5 = mPar5;
        return ret;
    }
}
