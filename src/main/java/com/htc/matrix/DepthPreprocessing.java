/*
 * Converts a raw two-bytes-per-pixel depth frame into a smaller 8-bit depth map. run picks the
 * output size, creates a RenderScript context and two byte allocations, then calls doProcess to
 * unpack, bilinearly down-sample, clip and scale the values into mOutputDepthMap. imageFiltering
 * then runs the denoise kernel over that map once or twice, overwriting it in place each time. In
 * mode 0, bucketQuantization finally remaps it. The input dimensions are static, so
 * setInputDimension changes them for every instance and must be called before run for frames of
 * another size.
 */
package com.htc.matrix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import com.htc.fractal.Log;
import com.htc.photoenhancer.R;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class DepthPreprocessing {
    /**
     * Source frame size, held in static fields shared by all instances; run's output sizing,
     * doProcess and bufferDownSampling all read them.
     */
    private static int mDepthWidth = 1280;
    private static int mDepthHeight = 720;

    /**
     * Holds the result: doProcess allocates it, each imageFiltering pass reads it and writes back
     * into it, and run returns this same array.
     */
    private byte[] mOutputDepthMap;

    // file path of depth data
    private String mFilePath = null;
    // input depth byte stream
    private byte[] mInputByteBuffer = null;

    // Parameter of depth preprocessing options.
    private int mOutputDepthWidth = 320;
    private int mOutputDepthHeight = 180;
    /**
     * Options read by doProcess. Equalization lowers the upper bound used for scaling. Distance
     * correction widens the range to 18190 and maps values through findZValue. Inverse correction
     * turns each output byte v into 255 - v.
     */
    private boolean mHistogramEqualization = true;
    private boolean mDistCorrection = false;
    private boolean mInverseCorrection = false;
    /**
     * run overwrites both of these before calling doProcess, so these initial values are replaced
     * on every run.
     */
    private float mEqualizingPercent = 0.99f;
    private float mEqualizingBackPercent = 0.05f;
    private float truncate = 0;
    /**
     * Passed to the denoise kernel as script globals; run sets both before each imageFiltering
     * call.
     */
    private int mFilterSize = 3;
    private int mFilterType = 1;

    // Lookup table info
    private final int[][] zTable = {
            { 1016, 215, 143 },
            { 1008, 217, 144 },
            { 1000, 218, 146 },
            { 992, 220, 147 },
            { 984, 222, 148 },
            { 976, 224, 149 },
            { 968, 226, 150 },
            { 960, 227, 152 },
            { 952, 229, 153 },
            { 944, 231, 154 },
            { 936, 233, 155 },
            { 928, 235, 157 },
            { 920, 237, 158 },
            { 912, 239, 160 },
            { 904, 241, 161 },
            { 896, 244, 162 },
            { 888, 246, 164 },
            { 880, 248, 165 },
            { 872, 250, 167 },
            { 864, 253, 168 },
            { 856, 255, 170 },
            { 848, 257, 172 },
            { 840, 260, 173 },
            { 832, 262, 175 },
            { 824, 265, 177 },
            { 816, 268, 178 },
            { 808, 270, 180 },
            { 800, 273, 182 },
            { 792, 276, 184 },
            { 784, 278, 186 },
            { 776, 281, 188 },
            { 768, 284, 189 },
            { 760, 287, 191 },
            { 752, 290, 194 },
            { 744, 293, 196 },
            { 736, 297, 198 },
            { 728, 300, 200 },
            { 720, 303, 202 },
            { 712, 307, 204 },
            { 704, 310, 207 },
            { 696, 314, 209 },
            { 688, 317, 212 },
            { 680, 321, 214 },
            { 672, 325, 217 },
            { 664, 329, 219 },
            { 656, 333, 222 },
            { 648, 337, 225 },
            { 640, 341, 227 },
            { 632, 345, 230 },
            { 624, 350, 233 },
            { 616, 354, 236 },
            { 608, 359, 239 },
            { 600, 364, 243 },
            { 592, 369, 246 },
            { 584, 374, 249 },
            { 576, 379, 253 },
            { 568, 384, 256 },
            { 560, 390, 260 },
            { 552, 395, 264 },
            { 544, 401, 268 },
            { 536, 407, 271 },
            { 528, 413, 276 },
            { 520, 420, 280 },
            { 512, 426, 284 },
            { 504, 433, 289 },
            { 496, 440, 293 },
            { 488, 447, 298 },
            { 480, 455, 303 },
            { 472, 462, 308 },
            { 464, 470, 314 },
            { 456, 479, 319 },
            { 448, 487, 325 },
            { 440, 496, 331 },
            { 432, 505, 337 },
            { 424, 515, 343 },
            { 416, 525, 350 },
            { 408, 535, 357 },
            { 400, 546, 364 },
            { 392, 557, 371 },
            { 384, 568, 379 },
            { 376, 581, 387 },
            { 368, 593, 395 },
            { 360, 606, 404 },
            { 352, 620, 413 },
            { 344, 635, 423 },
            { 336, 650, 433 },
            { 328, 666, 444 },
            { 320, 682, 455 },
            { 312, 700, 466 },
            { 304, 718, 479 },
            { 296, 737, 492 },
            { 288, 758, 505 },
            { 280, 780, 520 },
            { 272, 803, 535 },
            { 264, 827, 551 },
            { 256, 853, 568 },
            { 248, 880, 587 },
            { 240, 910, 606 },
            { 232, 941, 627 },
            { 224, 974, 650 },
            { 216, 1011, 674 },
            { 208, 1049, 700 },
            { 200, 1091, 728 },
            { 192, 1137, 758 },
            { 184, 1186, 791 },
            { 176, 1240, 827 },
            { 168, 1299, 866 },
            { 160, 1364, 910 },
            { 152, 1436, 957 },
            { 144, 1516, 1011 },
            { 136, 1605, 1070 },
            { 128, 1705, 1137 },
            { 120, 1819, 1213 },
            { 112, 1949, 1299 },
            { 104, 2099, 1399 },
            { 96, 2274, 1516 },
            { 88, 2481, 1654 },
            { 80, 2729, 1819 },
            { 72, 3032, 2021 },
            { 64, 3411, 2274 },
            { 56, 3898, 2599 },
            { 48, 4548, 3032 },
            { 40, 5457, 3638 },
            { 32, 6821, 4548 },
            { 24, 9095, 6063 },
            { 16, 13643, 9095 },
            { 8, 27286, 18190 },
            { 8, 27286, 18190 } };

    // main app
    private Context mContext;

    /**
     * Stores the reference, not a copy. The buffer must hold at least 2 * width * height bytes for
     * the configured input size. doProcess drops the reference after unpacking, so a second run
     * without a file path returns null.
     */
    public DepthPreprocessing(Context context, byte[] bf) {
        mContext = context;
        mInputByteBuffer = bf;
    }

    /**
     * <p>Pre-processing a depth map.</p>
     *
     * @param mode 0 for smart depth, otherwise capture
     * @return byte[] Processed depth map
     */
    public byte[] run(int mode) {
        Log.d(Log.TAG,"DepthPreprocessing: run() +");

        /* Output Depth info*/
        int downSize = mDepthWidth / 4;
        // A quarter of each input side is used when that gives at least 57600 pixels; the default
        // 1280x720 gives exactly 320x180. Otherwise a fixed 320x180 is used, or 180x320 when the
        // quarter-width is not larger than the quarter-height. For example, 640x480 gives 160x120
        // = 19200 pixels, so 320x180 is chosen.
        int downSize1 = mDepthHeight / 4;
        if ( downSize * downSize1 >=  57600 ) { //240*240
            mOutputDepthWidth  = downSize;
            mOutputDepthHeight = downSize1;
        } else {
            if ( downSize > downSize1 ) {
                mOutputDepthWidth  = 320;
                mOutputDepthHeight = 180;
            } else {
                mOutputDepthWidth  = 180;
                mOutputDepthHeight = 320;
            }
        }

        // The output size is already stored at this point, so getOutputWidth and getOutputHeight
        // report it even when run returns null here.
        if ( null == mContext ) {
            Log.e(Log.TAG,"Context doesn't exist");
            return null;
        }

        // Initialize RenderScript.
        RenderScript rs = RenderScript.create(mContext);
        if ( null == rs ) {
            Log.e(Log.TAG, "RenderScript create error");
            return null;
        }

        // Create and Load rsImageDenoise ScriptC
        ScriptC_rsImageDenoise scriptDenoise =
                new ScriptC_rsImageDenoise(rs,mContext.getResources(),R.raw.rsimagedenoise);

        int outputDepthLength = mOutputDepthWidth * mOutputDepthHeight;
        // Free heap is the maximum heap minus the part in use. The check covers only the two byte
        // allocations, not the int buffers doProcess creates later.
        long availableMem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        // outputDepthLength*2 because of two buffers, inAllocation and outAllocation (byte)
        if (availableMem < outputDepthLength*2) {
            Log.e(Log.TAG,"Memory allocation error: out of memory, available:" + availableMem + " requested:" + outputDepthLength*2);
            scriptDenoise.destroy();
            rs.destroy();
            return null;
        }

        // Allocate input and output memory for the RenderScript kernel.
        Allocation inAllocation = null;
        Allocation outAllocation = null;
        try {
            // Both allocations are sized to the output map, because imageFiltering copies
            // mOutputDepthMap into inAllocation and copies outAllocation back into it. On failure,
            // whatever was created is destroyed together with the script and context before
            // returning null.
            inAllocation = Allocation.createSized(rs, Element.U8(rs), outputDepthLength, Allocation.USAGE_SCRIPT);
            outAllocation = Allocation.createSized(rs, Element.U8(rs), outputDepthLength, Allocation.USAGE_SCRIPT);
        } catch (Exception e) {
            Log.e(Log.TAG,"Memory allocation error: invalid argument");
            if (null != inAllocation) {
                inAllocation.destroy();
            }
            scriptDenoise.destroy();
            rs.destroy();
            return null;
        }

        // Mode 0 cuts the histogram where 99% of pixels remain and pushes the cut 5% back toward
        // the top. Capture cuts at 85% and pushes back 10%.
        if ( 0 == mode ) { // do the smart depth
            this.mEqualizingPercent = 0.99f;
            this.mEqualizingBackPercent = 0.05f;
        } else { // do the capture
            this.mEqualizingPercent = 0.85f;
            this.mEqualizingBackPercent = 0.10f;
        }

        // doProcess returns 0 on success, 1 when there is no input buffer and 2 on
        // OutOfMemoryError. Filtering runs only on 0; the other codes are logged before cleanup.
        int returnVal = doProcess(mode);
        if ( 0 == returnVal ) {
            // Every mode gets a type 1, size 2 pass. Mode 0 then feeds that result into a type 0,
            // size 3 pass, which works because each pass leaves its output in mOutputDepthMap.
            this.mFilterType = 1;
            this.mFilterSize = 2;
            imageFiltering(rs,scriptDenoise,inAllocation,outAllocation);
            // Differ the capture mode and smart depth mode for producing the depth
            if ( 0 == mode ) { // do the smart depth
                this.mFilterType = 0;
                this.mFilterSize = 3;
                imageFiltering(rs,scriptDenoise,inAllocation,outAllocation);
            }
        } else {
            switch (returnVal) {
                case 1:
                    Log.e(Log.TAG, "doProcess null point error: " + returnVal);
                    break;
                case 2:
                    Log.e(Log.TAG, "doProcess out of memory error: " + returnVal);
                    break;
            }
        }

        // The 256-bin histogram is built from the filtered bytes, masked with 0xff so they count
        // as 0..255. The null check skips quantization when doProcess produced no map.
        if ( 0 == mode && null != mOutputDepthMap ) {
            // Create the histogram
            int histogram[] = new int[256];
            for ( int data : mOutputDepthMap) {
                histogram[data & 0xff]++;
            }
            bucketQuantization(mOutputDepthMap, histogram);
        }

        // Allocations are destroyed before the script and the RenderScript context that created
        // them.
        inAllocation.destroy();
        outAllocation.destroy();

        // Release RenderScript resources.
        scriptDenoise.destroy();
        rs.destroy();
        Log.d(Log.TAG,"DepthPreprocessing: run() -");

        return mOutputDepthMap;
    }

        /**
         * Unpacks, down-samples and scales the raw frame into a new mOutputDepthMap, reporting
         * failure through its return code. The local width and height shadow the fields for the
         * loops below.
         */
        private int doProcess(int mode) {
        int WH = mDepthWidth * mDepthHeight;
        int mOutputDepthWidth =  this.mOutputDepthWidth;
        int mOutputDepthHeight =  this.mOutputDepthHeight;
        int returnValue = 0;

            /****************/
            /*reading depth */
            /****************/
            try {
                int outputDepthLength = mOutputDepthWidth * mOutputDepthHeight;

            // Read from mFilePath.
            int[] srcBuff = new int[WH];
            byte[] buff = null;

            // A file path, when set, takes precedence over the in-memory buffer. readFully throws
            // EOFException if the file holds fewer than WH * 2 bytes.
            if(this.mFilePath != null) {
                buff = new byte[WH*2];
                try (DataInputStream din = new DataInputStream(new FileInputStream(mFilePath))) {
                    din.readFully(buff);
                }
            } else {
                // Read from input byte stream.
                if (null == mInputByteBuffer) {
                    mOutputDepthMap = null;
                    Log.e(Log.TAG, "doProcess null point error mInputByteBuffer is null");
                    returnValue = 1;
                    return returnValue;
                }
                buff = mInputByteBuffer;
                // Clearing the field lets the raw buffer be collected after unpacking and makes
                // each supplied buffer usable for a single run.
                mInputByteBuffer = null;
            }
            // End of reading byte stream.

            // Convert two bytes to a 10-bit value, 1023 is treated as 0
            for ( int index = 0; index < WH; index = index + 1) {
                // Bits above the low two of the second byte are dropped. For example, bytes 0x34,
                // 0x02 give 0x234 = 564, while bytes 0xFF, 0x03 give 1023, which is then stored as
                // 0.
                int tempVariable = (buff[2*index] & 0xff) | ((buff[2*index + 1] & 0x03) << 8);
                if(tempVariable >= 1023) {
                    tempVariable = 0;
                }
                srcBuff[index] = tempVariable;
            }
            /*****************/
            /* Down-sampling */
            /*****************/
            int[] downSamplingBuff = bufferDownSampling(srcBuff,mOutputDepthWidth,mOutputDepthHeight);
            /**************************/
            /* Depth Value processing */
            /**************************/
            int upperbound = (mDistCorrection == true ? 18190 : 1023);
            // upperbound starts at the top of the value range so the histogram walk begins at the
            // highest bin; 18190 is the largest value findZValue returns.
            int lowerbound = 0;

            // Histogram Equalization
            if ( mHistogramEqualization ) {
                int[] histogram = new int[ (mDistCorrection == true ? 18191 : 1024) ];

                for (int data : downSamplingBuff ){
                    histogram[data]++;
                }

                // The walk goes from the top bin downward, removing each bin's count from the
                // total. At the first value where the remaining share drops below
                // mEqualizingPercent, the bound becomes that value pushed back toward the top by
                // mEqualizingBackPercent. For example, in mode 0 with the cut at 800, upperbound =
                // 800 + (1023 - 800) * 0.05 = 811.
                int balance = outputDepthLength;
                for (int index = upperbound; index >= 0; index = index - 1) {
                    balance -= histogram[index];
                    if ((float)balance/outputDepthLength < mEqualizingPercent ) {
                        if ( 0 == mode ) {
                            upperbound = (int)(index + (upperbound-index)*mEqualizingBackPercent);
                        } else {
                            upperbound = (int)(index + (1023 - index)*mEqualizingBackPercent);
                        }
                        break;
                    }
                }
            }
            // Down-Scaling to qualno quantization
            mOutputDepthMap = new byte[outputDepthLength];
            // Mode 0 maps the midpoint of upperbound and 1023 to 255, while capture maps
            // upperbound itself to 255. With upperbound 811, qualno = 255 / 917 ≈ 0.278, so a
            // value of 811 becomes (int)(225.5 + 0.5) = 226.
            float qualno = 0;
            if ( 0 == mode ) {
                qualno = 255f/(((upperbound*1.0f + 1023)/2));
            } else {
                qualno = 255f/upperbound;
            }
            Log.d(Log.TAG,"DepthPreprocessing: entering upper bound"+ upperbound + "," + lowerbound + "," + this.truncate);
            int tempValue = 0;
            for(int index = 0; index < outputDepthLength; index++) {
                tempValue = (int)((mDistCorrection == true ? findZValue(downSamplingBuff[index]) : downSamplingBuff[index])*qualno+0.5);
                // Clamping comes before the optional inversion, so values beyond the scale end up
                // as 0 when inverted.
                if(tempValue>255) tempValue = 255;
                if(mInverseCorrection == true) {
                    tempValue = 255 - tempValue;
                }
                mOutputDepthMap[index] = (byte)tempValue;
            }
        } catch(Exception ioe) {
            ioe.printStackTrace();
        } catch(java.lang.OutOfMemoryError  e){
            long availableMem = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            Log.e(Log.TAG,"Out of memory, available memory: " + availableMem );
            returnValue = 2;
            return returnValue;
        }

        return returnValue;
    }

    // Down-sampling algorithm
    private int[] bufferDownSampling(int[] srcBuff, int width, int height) {
        Log.d(Log.TAG,"DepthPreprocessing: bufferDownSampling() +");
        int Size = width*height;
        int[] dstBuff = null;
        try
        {
            dstBuff = new int[Size];
        }catch ( OutOfMemoryError e)
        {
            Log.e(Log.TAG,"Out of memory");
            return null;
        }
        // These ratios convert output coordinates to source coordinates; 1280x720 to 320x180 gives
        // 4.0 for both.
        float nRateOfWidth = ( (float) mDepthWidth ) / ((float)width);
        float nRateOfHeight = ( (float) mDepthHeight) / ( (float) height);
        for(int rowCount = 0; rowCount < height; rowCount++){
            for(int colCount = 0; colCount < width; colCount++){
                //Find the corresponding index location of input buffer
                float tempW =  rowCount*nRateOfHeight;
                // Despite the names, tempW is the source row and tempH the source column. The +1
                // neighbours below are clamped to the last row and column, so edge samples stay in
                // bounds.
                float tempH = colCount*nRateOfWidth;
                int index_shiftW = 0;
                int index_shiftH = 0;

                int nTempW = (int) tempW;
                int nTempH = (int) tempH;
                if(nTempH + 1 >= mDepthWidth)
                    index_shiftH = mDepthWidth-1;
                else
                    index_shiftH = nTempH + 1;
                if(nTempW + 1 >= mDepthHeight)
                    index_shiftW = mDepthHeight-1;
                else
                    index_shiftW = nTempW + 1;
                //fetch the value of four corners locations
                int pixelLT = srcBuff[nTempW* mDepthWidth + nTempH];
                int pixelRT = srcBuff[nTempW* mDepthWidth + index_shiftH];
                int pixelRB = srcBuff[index_shiftW* mDepthWidth + index_shiftH];
                int pixelLB = srcBuff[index_shiftW* mDepthWidth + nTempH];

                //calculate weight of four corner locations
                float dfx = tempH - nTempH;
                float dfy = tempW - nTempW;
                float tempH_1 = (float) ( (1.0 - dfx)*pixelLT + dfx*pixelRT);
                float tempH_2 = (float) ( (1.0 - dfx)*pixelLB + dfx*pixelRB);
                dstBuff[rowCount*width + colCount] = (int)( (1.0 - dfy)*tempH_1 + dfy*tempH_2+ 0.5);
            }
        }
        Log.d(Log.TAG, "DepthPreprocessing: bufferDownSampling() -");
        return dstBuff;
    }

    @SuppressLint("NewApi")
    private void imageFiltering(RenderScript rs, ScriptC_rsImageDenoise scriptDenoise,Allocation inAllocation,Allocation outAllocation) {
        Log.d(Log.TAG,"DepthPreprocessing: imageFiltering() +");

        if (null == mOutputDepthMap) {
            Log.e(Log.TAG, "Depth map error: input argument mOutputDepthMap is null");
            return;
        }

        if (null == inAllocation) {
            Log.e(Log.TAG, "Depth map error: input argument inAllocation is null");
            return;
        } else {
            // Copy the depth byte[] into the input allocation.
            inAllocation.copyFrom(mOutputDepthMap);
        }

        if (null == scriptDenoise) {
            Log.e(Log.TAG, "Depth map error: input argument scriptDenoise is null");
            return;
        } else {
            // Bind input memory space to ScriptC as global variable.
            scriptDenoise.bind_mDepthMapData(inAllocation);
            // Set related parameters.
            scriptDenoise.set_mDepthWidth(mOutputDepthWidth);
            scriptDenoise.set_mDepthHeight(mOutputDepthHeight);
            scriptDenoise.set_mFilterType(mFilterType);
            scriptDenoise.set_mFilterSize(this.mFilterSize);
            // Type 2 also binds a (2s+1) x (2s+1) Gaussian mask. With mFilterSize 2 the mask is
            // 5x5 and square_sigma = 25 / (9π) ≈ 0.884. The exponent divisor is then about 1.77,
            // and every weight is divided by about 5.56, giving a centre weight near 0.18.
            if ( 2 == mFilterType ) {
                int filterWidth = 2*mFilterSize+1;
                int Table_size = filterWidth*filterWidth;
                float[] mask = new float[Table_size];

                if ( null == rs ) {
                    Log.e(Log.TAG, "Depth map error: input argument rs is null");
                    return;
                }

                Allocation allocMask = Allocation.createSized(rs, Element.F32(rs), Table_size, Allocation.USAGE_SCRIPT);

                // Gaussian variance derived from the filter width
                int temp_size = filterWidth*filterWidth;
                float square_sigma = (float) (temp_size / (9.0*Math.PI));

                float sigma_1 = (float) (2.0*square_sigma);
                float delta_1 = (float) (2.0*square_sigma);

                sigma_1 = (float) (sigma_1*Math.PI);
                int index = 0;
                for ( int rowCount = 0; rowCount < 2*mFilterSize+1; rowCount++ ) {
                    for ( int colCount = 0; colCount < 2*mFilterSize+1; colCount++ ) {
                        double temp =
                                Math.exp(-( (colCount - mFilterSize)*(colCount - mFilterSize)+ ( rowCount - mFilterSize)*(rowCount - mFilterSize)) / delta_1 );
                        mask[index++] = (float) (temp/sigma_1);
                    }
                }
                allocMask.copyFrom(mask);
                scriptDenoise.bind_mMask(allocMask);
                // bind the allocation, release the allocation
                allocMask.destroy();
            } // end of the filter proc.
        } // end of the scriptDenoise

        if (null == outAllocation) {
            Log.e(Log.TAG, "Depth map error: input argument outAllocation is null");
            return;
        } else {
            // inAllocation is passed as the kernel input and is also bound above as a global;
            // outAllocation receives the per-pixel results.
            scriptDenoise.forEach_root(inAllocation, outAllocation);
        }

        // Copy the process data to the output depth map.
        outAllocation.copyTo(mOutputDepthMap);
        Log.d(Log.TAG,"DepthPreprocessing: imageFiltering() -");
        return;
    }

    // Look-up table for depth value mapping
    private int findZValue(int SelectZ) {
        int extractDepth = 0;
        if (SelectZ != 1023) {
            int meanCut = SelectZ * 1;
            int zIndex = (1016 - SelectZ) / 8;
            if (meanCut > 1016) {
                extractDepth = 143;
            } else if(meanCut < 8) {
                extractDepth  = 18190;
            } else {
                extractDepth = (int) (((float) (meanCut - zTable[zIndex][0]) / (zTable[zIndex + 1][0] - zTable[zIndex][0]) * (zTable[zIndex + 1][2] - zTable[zIndex][2])) + zTable[zIndex][2]);
            }
        }
        return extractDepth;
    }

    /**
     * Groups the 256 levels into buckets of roughly equal pixel counts, scanning down from level
     * 255, and recodes depthBuff in place through the resulting table. inputHist must be the
     * 256-bin histogram of depthBuff.
     */
    void bucketQuantization(byte[] depthBuff, int[] inputHist) {
        if (null == depthBuff || null == inputHist) {
            return;
        }
        int Color_range = 256;
        int stageLimit = 50;
        int termCriteria = 128;
        byte[] pLUT = new byte[Color_range];
        // For a 320x180 map the starting bucket size is 57600 / 256 - 128 = 97. It grows by 1 for
        // each level scanned, so buckets at lower levels need more pixels.
        float avg_per_bucket = (depthBuff.length / Color_range) - termCriteria;
        float thershold = 1;
        int repeatTimes = 0;
        while (repeatTimes < 3) {
            int temp_bucket_cnt = 0;
            int stage = Color_range - 1;
            // Each level takes the current stage code. When the running count passes the bucket
            // size, that level closes the bucket and the next level starts a new code one lower,
            // so sparse levels merge until the count is exceeded.
            for (int pix_i = Color_range - 1; pix_i >= 0; --pix_i) {
                pLUT[pix_i] = (byte) stage;
                temp_bucket_cnt += inputHist[pix_i];
                if (temp_bucket_cnt > avg_per_bucket) {
                    --stage;
                    temp_bucket_cnt = 0;
                }
                avg_per_bucket += thershold;
            }

            Log.d("bucketQuantization", "total Bucket Stage = " + (Color_range - stage));
            // Fewer than 50 codes triggers a retry with the base size divided by 2, then by 4 (97
            // gives 48, then 24). There are at most three passes, and the table from the last pass
            // is used either way.
            if ((Color_range - stage) < stageLimit) {
                ++repeatTimes;
                avg_per_bucket = ((depthBuff.length / Color_range) - termCriteria) / (repeatTimes * 2);
            } else {
                break;
            }
        }

        //Recode by LUT
        for (int pix_i = 0; pix_i < depthBuff.length; ++pix_i) {
            // Masking turns negative bytes into indices 128..255 of the table.
            depthBuff[pix_i] = pLUT[depthBuff[pix_i] & 0xff];
        }
    }
    /**
     * Writes the static size fields, so the change affects every instance. Call it before run,
     * since run's output sizing and doProcess's buffer lengths depend on these values.
     */
    public void setInputDimension(int width, int height) {
        this.mDepthWidth = width;
        this.mDepthHeight = height;
    }

    /**
     * Returns the size chosen by the last run call; before any run it is the initial 320.
     */
    public int getOutputWidth(){
        return mOutputDepthWidth;
    }

    public int getOutputHeight(){
        return mOutputDepthHeight;
    }
}
