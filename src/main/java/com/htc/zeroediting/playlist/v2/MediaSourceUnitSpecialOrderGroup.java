/*
 * Splits incoming media units into a first-order and a last-order child group by the order bits of
 * their feed items, while also keeping every unit in this group's own lists. When no unit is
 * flagged first-order, initGroup promotes one landscape unit to the first-order group and returns
 * it. For a depth-map unit, the effect type and subtype picked at random at the start of the call
 * are written onto it, possibly changed by a face check first. A face-rectangle cache is handed to
 * the face parser once in the constructor and reused by every later face lookup.
 */
package com.htc.zeroediting.playlist.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.util.LruCache;

import com.htc.htcvheffects.DepthResolver;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;

import java.util.ArrayList;
import java.util.Random;

public class MediaSourceUnitSpecialOrderGroup extends MediaSourceUnitGroup {

  private static final String LOGTAG = "MediaSourceUnitSpecialOrderGroup";

  /**
   * Shared source for the effect pick, the candidate pick and the fallback subtype pick.
   */
  private Random mRnd = null;
  /**
   * Effect type from the latest pick: 1, 3 or 4 after the first initGroup call, and it may be
   * switched to 3 by the face check.
   */
  private int mRandomPickDuoEffectType = 0;
  /**
   * Subtype that goes with the effect type; it is only reassigned when type 3 or 4 is picked, so a
   * type 1 pick keeps the previous value, 0 on a first call.
   */
  private int mRandomPickSubType = 0;

  private final static int FACE_DETECTION_CACHE_SIZE = 10240;
  /**
   * LruCache's default sizeOf counts each entry as 1, so this holds up to 10240 keyed face lists
   * before the least recently used one is dropped.
   */
  private final LruCache<String, ArrayList<RectF>> mFaceDetectionCache = new LruCache<String, ArrayList<RectF>>(FACE_DETECTION_CACHE_SIZE);
  private final ParseFaceInfo mParseFaceInfo = new ParseFaceInfo();

  public static final int MSUG_FIRST_ORDER  = 0;
  public static final int MSUG_LAST_ORDER   = 1;
  
  public MediaSourceUnitSpecialOrderGroup() {
    mTag = MediaSourceUnitSpecialOrderGroup.class.getName();
    mRnd = new Random();
    // Insertion order matters: the two children must sit at indexes MSUG_FIRST_ORDER and
    // MSUG_LAST_ORDER, which initGroup uses to reach them.
    addMediaSourceUnitGroup(new MediaSourceUnitGroup()); // First Order MSUG
    addMediaSourceUnitGroup(new MediaSourceUnitGroup()); // Last  Order MSUG
    // The parser is given this group's cache once here; initGroup never reads or writes the cache
    // directly.
    mParseFaceInfo.setFaceCache(mFaceDetectionCache);
  }

  // randomly pick a duo effect type and its subtype
  private void randomPickDuoEffect() {
      // Each of the three outcomes maps to one effect type, so every call sets
      // mRandomPickDuoEffectType; the values 1, 3 and 4 are what setDuoEffectType later receives.
      int nRandomPickDuoEffectType = mRnd.nextInt(3);
      if(nRandomPickDuoEffectType==0){
          Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Duo Effect result: DUO_EFFECT_TYPE_DIMENSION_PLUS");
          mRandomPickDuoEffectType = 1;
      } else if(nRandomPickDuoEffectType==1){
          Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Duo Effect result: DUO_EFFECT_TYPE_SEASONS");
          mRandomPickDuoEffectType = 3;
      } else  if(nRandomPickDuoEffectType==2){
          Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Duo Effect result: DUO_EFFECT_TYPE_FOREGROUNDER");
          mRandomPickDuoEffectType = 4;
      }

      // Only types 3 and 4 have subtypes to pick: four for type 3, two for type 4.
      if(mRandomPickDuoEffectType == 3 ){
          nRandomPickDuoEffectType = mRnd.nextInt(4);
          if(nRandomPickDuoEffectType==0){
              Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Subtype: PARTICLE_SPRING_SAKURA");
              mRandomPickSubType = 0;
          }else if(nRandomPickDuoEffectType==1){
              Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Subtype: PARTICLE_SUMMER_DANDELION");
              mRandomPickSubType = 1;
          }else if(nRandomPickDuoEffectType==2){
              Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Subtype: PARTICLE_AUTUMN_FALLENLEAVES");
              mRandomPickSubType = 2;
          }else if(nRandomPickDuoEffectType==3){
              Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Subtype: PARTICLE_WINTER_SNOW");
              mRandomPickSubType = 3;
          }
      }else  if(mRandomPickDuoEffectType == 4 ){
          nRandomPickDuoEffectType = mRnd.nextInt(2);
          if(nRandomPickDuoEffectType==0){
              Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Subtype: FILTER_EFFECT_SPLIT_COLOR");
              mRandomPickSubType = 0;
          }else if(nRandomPickDuoEffectType==1){
              Log.d(LOGTAG,"[MPLV2][FirstCut] Random Pick Subtype: FILTER_EFFECT_SKETCH");
              mRandomPickSubType = 1;
          }
      }
  }

  /**
   * Fills the child groups and this group from msuList, and returns the unit promoted into the
   * first-order group, or null when that group was already non-empty or no landscape candidate
   * exists. Calling it again on the same instance adds to the lists already filled.
   */
  public MediaSourceUnit initGroup(ArrayList<MediaSourceUnit> msuList) {

      MediaSourceUnit retMSU = null;
      ArrayList<MediaSourceUnit> duoEffectCandidateList = new ArrayList<MediaSourceUnit>();
      ArrayList<MediaSourceUnit> duoEffectCandidateDimensionPlusList = new ArrayList<MediaSourceUnit>();

      // randomly pick a duo effect type and its subtype
      randomPickDuoEffect();


      // A unit whose order has both bits set, for example 3, lands in both the first-order and
      // last-order groups.
      for (int cnt = 0; cnt < msuList.size(); cnt++) {
          // order bit 1 marks first-order items, bit 2 marks last-order items
          if ((msuList.get(cnt).getFeedItem().getOrder() & 1) == 1) {
              getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).addMediaSourceUnit(msuList.get(cnt));
              getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).addMediaSourceUnitOriginal(msuList.get(cnt));
          }
          if ((msuList.get(cnt).getFeedItem().getOrder() & 2) == 2) {
              getMediaSourceUnitGroupList().get(MSUG_LAST_ORDER).addMediaSourceUnit(msuList.get(cnt));
              getMediaSourceUnitGroupList().get(MSUG_LAST_ORDER).addMediaSourceUnitOriginal(msuList.get(cnt));
          }

          // Units already typed 1 are candidates only at landscape orientation. Other units also need
          // a depth-map flag of 1.
          if (msuList.get(cnt).getDuoEffectType() == 1) {
              if (msuList.get(cnt).getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE) {
                  duoEffectCandidateDimensionPlusList.add(msuList.get(cnt));
              }
          } else {
              if (msuList.get(cnt).getDualLensDepthMap() == 1 && msuList.get(cnt).getOrientation() == MediaSourceUnit.MEDIA_SOURCE_UNIT_ORIENTATION_LANDSCAPE) {
                  duoEffectCandidateList.add(msuList.get(cnt));
              }
          }
        
          // Every unit, flagged or not, is also kept in this group's own lists.
          addMediaSourceUnit(msuList.get(cnt));
          addMediaSourceUnitOriginal(msuList.get(cnt));
      }
      // Promotion only happens when no unit was flagged first-order, and units already typed 1 win
      // over depth-map units.
      if (getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).getMediaSourceUnitList().size() == 0) {
          //use dimension plus photo
          if(duoEffectCandidateDimensionPlusList.size() > 0){
              int rndValue = mRnd.nextInt(duoEffectCandidateDimensionPlusList.size());
              getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).getMediaSourceUnitList().add(duoEffectCandidateDimensionPlusList.get(rndValue));
              getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).getMediaSourceUnitOriginalList().add(duoEffectCandidateDimensionPlusList.get(rndValue));
              // This branch adds the unit without writing the picked effect type or subtype onto
              // it.
              retMSU = duoEffectCandidateDimensionPlusList.get(rndValue);
          } else if (duoEffectCandidateList.size() > 0) {
        	//use dual lens photo
              ArrayList<String> duoEffectCandidateFileList = new ArrayList<String>();
              duoEffectCandidateFileList.clear();
              for(int cnt = 0; cnt < duoEffectCandidateList.size(); cnt++) {
                  duoEffectCandidateFileList.add(duoEffectCandidateList.get(cnt).getLink());
              }
              int retIndex = -1;
              if(mRandomPickDuoEffectType == 1){
                  // The depth quality check only runs when the picked type is 1; for types 3 and 4
                  // retIndex stays -1 and a random candidate is used.
                  retIndex = DepthResolver.verifyDualLensDepthQuality(duoEffectCandidateFileList, 0L);
              }
              int rndValue = 0;
              // A negative index means a random choice; an index at or past the list size leaves
              // rndValue at 0, so 3 candidates and retIndex 5 pick the first candidate.
              if (retIndex < 0) {
                  rndValue = mRnd.nextInt(duoEffectCandidateList.size());
              } else if (retIndex < duoEffectCandidateFileList.size()) {
                  rndValue = retIndex;
                  Log.d(LOGTAG, "[MPLV2][MediaSourceUnitSpecialOrderGroup] initGroup available dual lens file = " + duoEffectCandidateFileList.get(retIndex));
              }
			
              Log.d(LOGTAG, "[MPLV2][MediaSourceUnitSpecialOrderGroup] initGroup retIndex = " + retIndex + ", rndValue = " + rndValue);

              getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).getMediaSourceUnitList().add(duoEffectCandidateList.get(rndValue));
              getMediaSourceUnitGroupList().get(MSUG_FIRST_ORDER).getMediaSourceUnitOriginalList().add(duoEffectCandidateList.get(rndValue));
              retMSU = duoEffectCandidateList.get(rndValue);
              Log.d(LOGTAG, "[MPLV2][MediaSourceUnitSpecialOrderGroup] initGroup retMSU.getLink() = " + retMSU.getLink());

              if(mRandomPickDuoEffectType == 4){
                  // check whether the picked photo has a face for the foregrounder effect
                  long startTime = System.currentTimeMillis();
                  BitmapFactory.Options opts = new BitmapFactory.Options();
                  String filePath = retMSU.getLink();

                  // The parser fills the decode options for this file before decoding, so the
                  // bitmap is decoded with whatever it put there.
                  mParseFaceInfo.setDecodeOptions(filePath, opts);
                  Bitmap bmp = BitmapFactory.decodeFile(filePath, opts);
                  // Faces are looked up by the unit's file name together with the decoded bitmap.
                  ArrayList<RectF> faceInfo = mParseFaceInfo.findHumanFacesRect(retMSU.getFilename(), bmp);
                  long endTime = System.currentTimeMillis();
                  Log.d(LOGTAG, "[MPLV2][MediaSourceUnitSpecialOrderGroup] initGroup Get Bitmap and face time = " + (endTime - startTime));
                  if (faceInfo != null && faceInfo.size() > 0) {
                      //   do nothing
                      Log.d(LOGTAG, "[MPLV2][MediaSourceUnitSpecialOrderGroup] initGroup detect face for retMSU");
                  } else {
                      Log.d(LOGTAG, "[MPLV2][MediaSourceUnitSpecialOrderGroup] initGroup do not detect face for retMSU");
                      // fall back to the seasons effect with one of its four subtypes
                      mRandomPickDuoEffectType = 3;
                      int nRandomPickSubType = mRnd.nextInt(4);
                      if(nRandomPickSubType == 0 ) {
                          mRandomPickSubType = 0;
                      } else if (nRandomPickSubType == 1 ) {
                          mRandomPickSubType = 1;
                      } else  if (nRandomPickSubType == 2 ) {
                          mRandomPickSubType = 2;
                      } else  if (nRandomPickSubType == 3 ) {
                          mRandomPickSubType = 3;
                      }
                  }
              }
              // Every unit in duoEffectCandidateList passed the depth-map flag check, so the
              // picked type and subtype, after any face fallback, are written onto it here.
              if(retMSU!=null){
                  if(retMSU.getDualLensDepthMap()==1){
                      retMSU.setDuoEffectType(mRandomPickDuoEffectType);
                      retMSU.setDuoEffectSubType(mRandomPickSubType);
                  }
              }
          }
      }
      return retMSU;
  }
}
