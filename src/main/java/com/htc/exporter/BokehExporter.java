/*
 * Handles export preparation for this item kind. The finish step reports completion to the
 * listener immediately. The cancel step deletes, through FileUtil, the files of items in its own
 * list and then the workspace path given at construction.
 */
package com.htc.exporter;

import android.content.Context;
import android.util.Log;

import com.htc.duoexporter.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class BokehExporter implements IHtmlExporterWrapper
{
	private final ArrayList<ExportItem> mExportItems = new ArrayList<ExportItem >();
	private String mWorkspace = null;
	public BokehExporter (Context context, String workspace) {
		mWorkspace = workspace;
	}
	
	@Override
	public void finishExportItems(List<ExportItem> exportedItems,
			OnFinishItemsListener listener) {
		// The exported items are not inspected; the listener is called synchronously and must be
		// non-null.
		listener.onFilePrepareComplete();
	}

	@Override
	public void cancelPrepare() {
		cleanResources();
	}

	private void cleanResources() {
		removePreparedFiles(mExportItems, mWorkspace);
	}

	/**
	 * Deletion runs only when the list is non-null, so a null list also leaves the workspace in
	 * place. Each item's result is logged; the workspace removal result is not checked. A null or
	 * empty workspace path is skipped.
	 */
	public static void removePreparedFiles(List<ExportItem> exportResultList, String workspacePath) {
		if (exportResultList != null) {
			for (ExportItem item : exportResultList) {
				boolean ret = FileUtil.removeFile(item.filePath);
				Log.i("BokehExporter", String.format("delete %s with result %s", item.filePath, ret+""));
			}
			if (workspacePath != null && !workspacePath.isEmpty()) {	
				FileUtil.removeFile(workspacePath);
			}
		}
	}
}
