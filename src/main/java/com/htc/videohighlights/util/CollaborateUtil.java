/*
 * Static checks on a collaborate event and its collaborators: whether the event is usable, hosted
 * by this account, carries an invitation, or has enough shared media. Each check logs its
 * decision. The methods that use try/catch return false for any exception.
 */
package com.htc.videohighlights.util;

import android.text.TextUtils;

import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.Collaborator;
import com.htc.zero.library.collaborate.MediaItem;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CollaborateUtil
{
    protected static final Logger            LOG                                  = Logger
                                                                                        .getLogger(CollaborateUtil.class
                                                                                                .getName());
    /**
     * Public and not final, so it can be changed at run time. It is the number of items with a
     * path that isDataAvailable needs once any item lacks a path.
     */
    public static int CE_OK_CONTENT        =  10;
    /**
     * An id containing this substring counts as not available for isCEAvailable and
     * isCollaborateInvited.
     */
    private static final String TEMP_CE = "temp";

    /**
     * True only for a non-null event whose id is non-empty and does not contain TEMP_CE. A null
     * event, an empty id or a temp id gives false.
     */
    public static boolean isCEAvailable(CollaborateEvent mCollaborateEvent)
    {
        boolean result = false;
        try
        {
            if (mCollaborateEvent != null && !TextUtils.isEmpty(mCollaborateEvent.getCollaborateId()))
            {
                if (!mCollaborateEvent.getCollaborateId().contains(TEMP_CE))
                {
                    result = true;
                    LOG.log(Level.WARNING, "ETester : isCollaborateEventAvailable true");
                }
                else
                {
                    LOG.log(Level.WARNING, "ETester : isCollaborateEventAvailable false");
                }
            }
            else
            {
                LOG.log(Level.WARNING, "ETester : isCollaborateEventAvailable false");
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.INFO, "isCEAvailable Exception !!");
            e.printStackTrace();
        }
        return result;

    }

    /**
     * True when some collaborator is the account owner with status "owner"; the loop stops at the
     * first match. A null or empty collaborator list gives false. A null element throws, which is
     * caught, so the result is false unless a match came before it.
     */
    public static boolean isCEHost(CollaborateEvent mCollaborateEvent)
    {
        boolean result = false;
        try
        {
            if (mCollaborateEvent != null && mCollaborateEvent.getCollaborators() != null
                    && mCollaborateEvent.getCollaborators().size() > 0)
            {
                for (Collaborator c : mCollaborateEvent.getCollaborators())
                {
                    if (c.isAccountOwner() && "owner".equals(c.getStatus()))
                    {
                        result = true;
                        LOG.log(Level.WARNING, "ETester : isCEHost " + result + " owner(" + c.isAccountOwner()
                                + ") status : " + c.getStatus());
                        break;
                    }
                }
                if (result == false)
                    LOG.log(Level.WARNING, "ETester : isCEHost false");
            }
            else
            {
                LOG.log(Level.WARNING, "ETester : isCEHost( ce is null) false");
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.INFO, "isCEHost Exception !!");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Uses the same id checks as isCEAvailable, then looks for a collaborator who is not the
     * account owner and has status "invite". A null collaborator list is not checked first; it
     * throws in the loop, is caught, and gives false.
     */
    public static boolean isCollaborateInvited(CollaborateEvent mCollaborateEvent)
    {
        boolean result = false;
        try
        {
            if (mCollaborateEvent != null && !TextUtils.isEmpty(mCollaborateEvent.getCollaborateId()))
            {
                if (!mCollaborateEvent.getCollaborateId().contains(TEMP_CE))
                {
                    for (Collaborator c : mCollaborateEvent.getCollaborators())
                    {
                        if (!c.isAccountOwner() && "invite".equals(c.getStatus()))
                        {
                            result = true;
                            LOG.log(Level.WARNING, "ETester : isCollaborateInvitedAvailable " + result + " " + c.isAccountOwner()
                                 + " " + c.getEmail() + " " + c.getStatus());
                            break;
                        }
                    }
                    if (result == false)
                        LOG.log(Level.WARNING, "ETester : isCollaborateInvitedAvailable false");
                }
                else
                {
                    LOG.log(Level.WARNING, "ETester : isCollaborateInvitedAvailable false");
                }
            }
            else
            {
                LOG.log(Level.WARNING, "ETester : isCollaborateInvitedAvailable false");
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.INFO, "isCollaborateInvited Exception !!");
            e.printStackTrace();
        }
        return result;

    }

    /**
     * True exactly when the collaborator and its share list are non-null and the list is
     * non-empty. There is no try/catch here.
     */
    public static boolean isCollaboratorWithClips(Collaborator collaborator) {
        if (collaborator != null) {
            if (collaborator.getShareList() != null
                    && collaborator.getShareList().size() > 0) {
                LOG.log(Level.WARNING, "ETester : isCollaboratorWithClips true");
                return true;
            } else {
                LOG.log(Level.WARNING,
                        "ETester : isCollaboratorWithClips false : c.getShareList() "
                                + collaborator.getShareList());
                return false;
            }
        } else {
            LOG.log(Level.WARNING,
                    "ETester : isCollaboratorWithClips false : Collaborator is null");
            return false;
        }
    }

    /**
     * Counts shared items across all collaborators, splitting them into those with a non-empty
     * path (ok) and those without (fail). Null collaborators and null or empty share lists are
     * skipped. A null or empty id, or any exception, makes the result false.
     */
    public static boolean isDataAvailable(CollaborateEvent mCollaborateEvent){
        boolean result = true;
        int content_ok = 0;
        int content_fail = 0;
        try{
            if (mCollaborateEvent != null && !TextUtils.isEmpty(mCollaborateEvent.getCollaborateId()))
            {
                LOG.log(Level.WARNING, "ETester : isDataAvailable ++");
                for(Collaborator c : mCollaborateEvent.getCollaborators()){
                    if(c != null && c.getShareList() != null && c.getShareList().size() > 0){
                        for(MediaItem mediaItem : c.getShareList()){
                            if (!TextUtils.isEmpty(mediaItem.getPath())){
                                content_ok++;
                            }else{
                                content_fail++;
                            }
                        }
                    }
                }
                LOG.log(Level.WARNING, "ETester : isDataAvailable content_ok = " + content_ok + " content_fail =" + content_fail);
                // With no failures, one ok item is enough; once any item fails, at least
                // CE_OK_CONTENT ok items are needed. For example, 3 ok and 0 fail gives true, 0
                // and 0 gives false, 9 ok and 1 fail gives false, and 10 ok and 2 fail gives true.
                if((content_fail == 0 && content_ok >= 1) || (content_fail > 0 && content_ok >= CE_OK_CONTENT)){
                    result = true;
                }
                else{
                    result = false;
                    LOG.log(Level.WARNING, "ETester : isDataAvailable false");
                }
            }
            else
            {
                result = false;
                LOG.log(Level.WARNING, "ETester : isDataAvailable false");
            }
        }catch (Exception e) {
            LOG.log(Level.INFO, "isDataAvailable Exception !!");
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }
}
