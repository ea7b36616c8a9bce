/*
 * Names the numeric codes used by script commands. Transition, effect and multi-view command
 * values are single bits, so several can share one int field and be tested with a bitwise AND, as
 * ProjectScript and ScriptTimeline do. Each enum exposes its code through getValue.
 */
package com.htc.VideoEngineScript.script;

public class ScriptDefinition {
    /**
     * In ScriptTimeline the None bit marks the start of a new cut and MPOV opens a multi-view cut;
     * in ScriptCommand.process SlideIn makes it read a slide direction.
     */
    public enum TransitionId {
        Null               (0x0000),
        None               (0x0001),
        FadeIn             (0x0002),
        PauseFadeOut       (0x0004),
        FadeOut            (0x0008),
        RotationIn         (0x0010),
        RotationOut        (0x0020),
        DissolveIn         (0x0040),
        MPOV               (0x0080),
        BlurIn             (0x0400),
        WhiteOut           (0x0800),
        WhiteIn	           (0x1000),
        SlideIn		       (0x2000),
        CircleIn           (0x4000),
        Reserved           (0x8000),
        OutroTemplate      (0x80000);

        private final int id;
        TransitionId(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }

    /**
     * Multi-view sub-commands carried in a script command's mpovId. LayoutNew paired with the end
     * option closes a multi-view layout, and LayoutAdd places one view.
     */
    public enum MPOVCommand {
        MpovNone           (0x00000000),
        MpovViewPlay       (0x00000001),
        MpovViewSet        (0x00000002),
        MpovLayoutNew      (0x00000004),
        MpovLayoutAdd      (0x00000008);
        private final int id;
        MPOVCommand(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }

    public enum MPOVLayoutOption {
        NewLayoutOptionStart       (0x00000000),
        NewLayoutOptionEnd         (0x00000001);

        private final int id;
        MPOVLayoutOption(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }

    /**
     * The overlay, Ken Burns and zoom bits choose how ScriptCommand.process reads parameters. In
     * ScriptTimeline the text overlay bit marks a cut as outro and the Ken Burns bit requests face
     * detection.
     */
    public enum EffectId {
        EffectNone              (0x00000),
        EffectZoom              (0x00001),
        EffectReserved          (0x00002),
        EffectSpark             (0x00004),
        EffectKenBurns          (0x00008),
        EffectPause             (0x00010),
        EffectFast              (0x00020),
        EffectSlow              (0x00040),
        EffectDrop              (0x00080),
        EffectPartialShow       (0x00100),
        EffectTearDown          (0x00200),
        Reserved1               (0x00400),
        Reserved2               (0x00800),
        EffectColor             (0x01000),
        EffectOverlay           (0x02000),
        Reserved3               (0x04000),
        EffectBlack             (0x08000),
        EffectWhite             (0x10000),
        EffectMirror            (0x20000),
        Reserved4               (0x40000),
        EffectLayoutPortrait    (0x80000),
        EffectTextOverlay       (0x200000);

        private final int id;
        EffectId(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }

    /**
     * Unlike the enums above, these codes are not single bits, so they cannot be combined in one
     * mask.
     */
    public enum Preprocess {
        SKETCH              (69),
        SPEEDY              (70);

        private final int id;
        Preprocess(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }

}
