/*
 * Hands out collections by type, locale, id and bundle, but ignores every argument and returns a
 * new test collection on each call.
 */
package com.htc.mediacollection;

import android.content.Context;
import android.os.Bundle;

import com.htc.mediacollection.interfaces.Collection;

public class MediaCollectionManager {


  private Context mContext = null;


  public MediaCollectionManager(Context context){
    mContext = context;
  }

  public Collection getCollection(int type, String locale, String collectionId, android.os.Bundle bundle){

    return Collection.getTestCollection();
  }


}
