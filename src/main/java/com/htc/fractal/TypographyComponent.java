package com.htc.fractal;

import android.renderscript.Float3;

/**
 * Read-only accessors for one typography component. Nothing in this class assigns the fields, so
 * getPosition returns null until mPosition is set.
 */
public class TypographyComponent {
        
       public int getComponentId() {
           return mComponentId;
       }
       public int getComponentGroup() {
           return mComponentGroup;
       }
       public int getTexId() {
           return mTexId;
       }
       public int getAssetWidth() {
           return mAssetWidth;
       }
       public int getAssetHeight() {
           return mAssetHeight;
       }
       public float getMeshWidth() {
           return this.mMeshWidth;
       }
       public float getMeshHeight() {
           return this.mMeshHeight;
       }
       /**
        * Returns the stored Float3 itself, so callers that modify it change this component.
        */
       public Float3 getPosition() {
           return this.mPosition;
       }

       private int mComponentId;
       private int mComponentGroup;
       private int mTexId;
       private int mAssetWidth;
       private int mAssetHeight;
       private float mMeshWidth;
       private float mMeshHeight;
       private Float3 mPosition;
}
