package com.htc.zeroediting.service;

import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.util.ViewUtils;

import java.util.logging.Level;

/**
 * Deletes one project on its own named thread rather than on the caller's thread.
 */
class ApiService$3 extends Thread
{
	final ApiService service;
	final String projectPath;
	
	ApiService$3(ApiService service, String name, String projectPath)
	{
		super(name);
		this.service = service;
		this.projectPath = projectPath;
	}

    @Override
    public final void run()
    {
    	// The path stays in deletingProjects while deletion runs, and finally removes it even if
    	// deletion throws.
    	ApiService.deletingProjects.add(projectPath);
    	double startTime = ViewUtils.getSeconds();
        try
        {
            FileUtils.deleteProject(projectPath, service);
            double endTime = ViewUtils.getSeconds();
            ApiService.LOG.log(Level.INFO, "Spend " + (endTime - startTime) + " seconds to delete " + projectPath);
        }
        catch (Throwable e)
        {
            ApiService.LOG.log(Level.WARNING, null, e);
        }
        finally
        {
        	ApiService.deletingProjects.remove(projectPath);
        }
    }
}
