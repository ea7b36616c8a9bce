/*
 * Persists a project in one of three ways chosen by two flags. With randomPath set, the project is
 * only marked temporal and nothing is written. Otherwise, with music analysis enabled, the project
 * XML is saved and the editor file and script items file at the project path are deleted. With it
 * disabled, the editor, the project XML and the script item list are all saved. An IOException
 * stops the remaining steps and is logged.
 */
package com.htc.zeroediting.service;

import com.htc.zeroediting.framework.HtcVideoEditorImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

class ProjectSaveRunnable implements Runnable {
    final MediaListLoadTask outer;
    final boolean isAnalysisMusicEnable;
    final boolean randomPath;
    final HtcVideoEditorImpl videoEditor;
    final VideoEditorProject videoEditorProject;
    ProjectSaveRunnable(MediaListLoadTask outer,boolean isAnalysisMusicEnable,boolean randomPath,HtcVideoEditorImpl videoEditor,VideoEditorProject videoEditorProject) {
        this.outer=outer;
        this.isAnalysisMusicEnable=isAnalysisMusicEnable;
        this.randomPath=randomPath;
        this.videoEditor=videoEditor;
        this.videoEditorProject=videoEditorProject;
    }

    public final void run() {
        try {
            if (isAnalysisMusicEnable) {
                if (!randomPath) {
                    videoEditorProject.saveToXml();
                    HtcVideoEditorImpl.deleteEditorFile(ApiService.mVideoProject.getPath());
                    outer.loadCallback.apiService.deleteScriptItemsFile(ApiService.mVideoProject.getPath());
                } else {
                    videoEditorProject.setTemporalProject(true);
                }
            } else {
                if (!randomPath) {
                    videoEditor.save();
                    videoEditorProject.saveToXml();
                    // A failure saving script items is only printed, so the editor and XML saves
                    // above still stand.
                    try{
                        outer.loadCallback.apiService.saveScriptItemsToFile((ArrayList) outer.loadCallback.apiService.getScriptItemList());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    videoEditorProject.setTemporalProject(true);
                }
            }
        } catch (IOException e) {
            ApiService.LOG.log(Level.INFO, null, e);
        }
    }

}
