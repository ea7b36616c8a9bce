/*
 * Plain holder for one component's id, group, texture name, asset size in ints, mesh size in
 * floats and 3D position, with getters and setters that store values without checks.
 */
package com.htc.fractal;

import android.renderscript.Float3;

/**
 * One typography component (a text entity of the particle engine). getPosition returns null until
 * setPosition is called.
 */
public class TypographyComponent {
        
       public int getComponentId() {
           return mComponentId;
       }
       public int getComponentGroup() {
           return mComponentGroup;
       }
       /**
        * Only stores the number given; no GL call is made here.
        */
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
       public Float3 getPosition() {
           return this.mPosition;
       }

       public void setComponentId(int componentId) {
           mComponentId = componentId;
       }
       public void setComponentGroup(int componentGroup) {
           mComponentGroup = componentGroup;
       }
       public void setTexId(int texId) {
           mTexId = texId;
       }
       public void setAssetWidth(int assetWidth) {
           mAssetWidth = assetWidth;
       }
       public void setAssetHeight(int assetHeight) {
           mAssetHeight = assetHeight;
       }
       public void setMeshWidth(float meshWidth) {
           mMeshWidth = meshWidth;
       }
       public void setMeshHeight(float meshHeight) {
           mMeshHeight = meshHeight;
       }
       /**
        * Stores the reference, so later changes to the passed Float3 show through getPosition.
        */
       public void setPosition(Float3 position) {
           mPosition = position;
       }
       /**
        * Numeric fields start at 0 and mPosition at null until set.
        */
       private int mComponentId;
       private int mComponentGroup;
       private int mTexId;
       private int mAssetWidth;
       private int mAssetHeight;
       private float mMeshWidth;
       private float mMeshHeight;
       private Float3 mPosition;
}
