package com.htc.matrix;

import android.graphics.Bitmap;
import android.renderscript.Float3;
import android.util.SparseArray;

import com.htc.fractal.FractalUtility;
import com.htc.fractal.TypographyComponent;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Collects text components on the Java side and pushes them to the native layer in one pass
 * through updateTemplate. Nothing reaches native before that call.
 */
public class TypographyManager {
	private ArrayList<TypographyComponent> mComponentList = null;

	/**
	 * This is the count sent to native. It is kept apart from the list size and changes only
	 * through setComponentCount, so it stays 0 unless set.
	 */
	private int mCount = 0;

	public static enum ComponentId
	{
		COMPONENT0(0),
		COMPONENT1(1),
		COMPONENT2(2),
		COMPONENT3(3),
		COMPONENT4(4),
		COMPONENT5(5),
		COMPONENT6(6),
		COMPONENT7(7),
		/**
		 * The last entry is a count of the ids before it, not a usable component.
		 */
		NUM_OF_COMPONENT_ID(8),
;

		private final int value;

		/**
		 * Declared above the static block so the map exists when the block fills it, since static
		 * initialisers run in source order.
		 */
		private static SparseArray<ComponentId> mComponentIdArray = new  SparseArray<ComponentId>();
		private ComponentId(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		static
		{
             for(ComponentId id : EnumSet.allOf(ComponentId.class))
            	 mComponentIdArray.put(id.getValue(), id);
         }
	};

	public static enum ComponentsGroup
	{
		DATE_INFO(0),
		GPS_INFO(1),
		NUM_OF_GROUP(2),
;

		private final int value;
		private static SparseArray<ComponentsGroup> mComponentsGroupArray = new  SparseArray<ComponentsGroup>();
		private ComponentsGroup(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		static
		{
             for(ComponentsGroup id : EnumSet.allOf(ComponentsGroup.class))
            	 mComponentsGroupArray.put(id.getValue(), id);
         }
	};

	
	/**
	 * Construct TypographyManager instance
	 */
	public TypographyManager() {
		mComponentList = new ArrayList<TypographyComponent>();
		mCount = 0;
	}
	
	/**
	 * Force set text entity amount
	 * 
	 * @param num: amount of text entity
	 */
	public void setComponentCount(int num) {
		mCount = num;
	}
	
	/**
	 * Add a text component to TypographyManager.
	 * 
	 * @param componentId: component index
	 * @param componentGroup: group the component belongs to
	 * @param bitmap: the bitmap of a drawable text, loaded as texture
	 * @param bitmapWidth: asset width
	 * @param bitmapHeight: asset height
	 * @param meshWidth: mesh width
	 * @param meshHeight: mesh height
	 * @param position: text entity position
	 */
	public void addComponent(int componentId, int componentGroup, Bitmap bitmap, int bitmapWidth, int bitmapHeight, float meshWidth, float meshHeight, Float3 position) {
		TypographyComponent object = new TypographyComponent();
		object.setComponentId(componentId);
		object.setComponentGroup(componentGroup);
		// The texture is created here, when the component is added, not in updateTemplate.
		int texId = FractalUtility.loadTexture(bitmap);
		object.setTexId(texId);
		object.setAssetWidth(bitmapWidth);
		object.setAssetHeight(bitmapHeight);
		object.setMeshWidth(meshWidth);
		object.setMeshHeight(meshHeight);
		object.setPosition(position);
		mComponentList.add(object);
	}
	
	/**
	 * Update text entity templates to native.
	 */
	public void updateTemplate() {
		// Components go first, then the count, then the rebuild, so the native side rebuilds with
		// all components in place.
		for (int i = 0; i < mComponentList.size(); i++) {
			MatrixJNILib.setTextComponent(mComponentList.get(i));
		}
		MatrixJNILib.setTextComponentCount(mCount);
		MatrixJNILib.updateTextParticleSystem();
	}
	
	/**
	 * Switch one component group on or off:<br>
	 * 1. ComponentsGroup.DATE_INFO: the date text.<br>
	 * 2. ComponentsGroup.GPS_INFO: the location text.<br>
	 * 
	 * @param component: date or location text.
	 * @param enable: the state of which text component should be switched on. TRUE is on and FALSE is off.
	 */
	public void enableTextComponentGroup(ComponentsGroup component, boolean enable) {
		// NUM_OF_GROUP matches no case and changes nothing.
		switch(component) {
		case DATE_INFO:
			MatrixJNILib.enableDateText(enable);
			break;
		case GPS_INFO:
			MatrixJNILib.enableLocationText(enable);
			break;
		}
	}
}
