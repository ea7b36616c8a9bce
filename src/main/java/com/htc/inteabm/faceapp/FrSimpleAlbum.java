/*
 * Keeps registered face features in a fixed number of user slots and identifies a query face by
 * comparing it natively against every stored feature. Features arrive either as serialized bytes
 * read into new handles or as ready handles. Identification keeps each user's best score and
 * reports the single best user.
 */
package com.htc.inteabm.faceapp;

import android.util.Log;

import com.ixdadex.okao.FaceRecData;
import com.ixdadex.okao.Int;

import java.util.ArrayList;

public class FrSimpleAlbum {

	public final String TAG = "FrSimpleAlbum";

	RegUser[] mUsers = null;

	public FrSimpleAlbum(int maxUser) {
		mUsers = new RegUser[maxUser];
		for (int i = 0; i < mUsers.length; i++) {
			mUsers[i] = new RegUser();
		}
	}

	/**
	 * userId is the slot index and must be below maxUser. A nonzero read error code drops the
	 * feature and returns false.
	 */
	public boolean RegisterData(byte[] feature, int userId) {

		if (userId > (mUsers.length - 1)) {
			Log.e(TAG, "userId is too big. userId=" + userId + ". maxUser="
					+ mUsers.length);
			return false;
		}

		FaceRecData frd = FaceRecData.FR_CreateFeatureHandle();
		Int fret = new Int();
		frd.FR_ReadFeatureFromMemory(feature,
				FeatureExtractJNI.SERIALIZED_FEATUR_MEM_SIZE_JNI,
				fret);
		if (fret.getIntValue() != 0) {
			Log.w(TAG, "Fail to FR_ReadFeatureFromMemory. Error code="
					+ fret.getIntValue());
			return false;
		} else {
			mUsers[userId].mFaceRecDatas.add(frd);
		}
		return true;
	}

	public int FR_RegisterData(FaceRecData srcFaceRecData, int nUserID,
			int nChosenFaceIdx) {

		mUsers[nUserID].mFaceRecDatas.add(srcFaceRecData);

		return 0;
	}

	public static int NativeCompareFeature(long RefFea, long CompFea,
			Int io_nScore) {
		return nativeCompareFeature(RefFea, CompFea, io_nScore);
	}

	private native static int nativeCompareFeature(long RefFea, long CompFea,
			Int io_nScore);

	/**
	 * A user with no features, or whose compares all fail, scores 0. Only index 0 of the output
	 * arrays is written, and the result count is always 1. Ties keep the lower index, because only
	 * a strictly higher score replaces the current best: scores {40, 75, 75} give user 1 with 75.
	 * At least one user slot is needed for rawCand[0].
	 */
	public int FR_Identify(FaceRecData faceRecData, int nMaxResultNum,
			int[] outUserIndex, int[] outUserScore, Int outResultCount) {

		long oriFea = faceRecData.getOkaoHandle();
		// Compute score for each user
		Int score = new Int();
		int comRet = 0;
		int[] rawCand = new int[this.mUsers.length];
		for (int i = 0; i < this.mUsers.length; i++) {
			RegUser user = this.mUsers[i];
			int maxScore = 0;
			for (int j = 0; j < user.size(); j++) {
				comRet = nativeCompareFeature(oriFea, user.get(j)
						.getOkaoHandle(), score);
				if (comRet != 0) {
					Log.w(TAG, "nativeCompareFeature return " + comRet);
				} else {
					if (score.getIntValue() > maxScore)
						maxScore = score.getIntValue();
				}
			}
			rawCand[i] = maxScore;
		}

		// Pick the single best-scoring user
		if (nMaxResultNum > 1)
			Log.w(TAG, "FR_Identify only support nMaxResultNum=1");

		outUserIndex[0] = 0;
		outUserScore[0] = rawCand[0];
		for (int i = 1; i < rawCand.length; i++) {
			if (rawCand[i] > outUserScore[0]) {
				outUserIndex[0] = i;
				outUserScore[0] = rawCand[i];
			}
		}
		outResultCount.setIntValue(1);

		return 0;
	}

	public int FR_GetRegisteredAllDataNum(Int nDataCount) {

		int nTotal = 0;
		for (RegUser u : this.mUsers) {
			nTotal += u.size();
		}

		nDataCount.setIntValue(nTotal);

		return 0;
	}
	
	static {
		// Loads the native library when the class is first used, before any native compare can
		// run.
		System.loadLibrary("HMSGallery_eOkao");
	}

	class RegUser {

		ArrayList mFaceRecDatas = null;

		RegUser() {
			mFaceRecDatas = new ArrayList();
		}

		FaceRecData get(int i) {
			return (FaceRecData) mFaceRecDatas.get(i);
		}

		int size() {
			return mFaceRecDatas.size();
		}
	}
}
