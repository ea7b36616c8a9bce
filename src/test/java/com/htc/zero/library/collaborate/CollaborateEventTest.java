/*
 * Checks that a collaborate event's media list joins the share lists of its collaborators in the
 * order they were added, and that a collaborator with no share list set adds nothing and breaks
 * nothing.
 */
package com.htc.zero.library.collaborate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CollaborateEventTest {
    /**
     * Builds a share with only its path set, since the path is the one field the assertion
     * compares.
     */
    private static MediaItem item(String path) {
        MediaItem m = new MediaItem();
        m.setPath(path);
        return m;
    }

    @Test
    public void playListJoinsEveryCollaboratorsShares() {
        CollaborateEvent event = new CollaborateEvent();
        Collaborator owner = new Collaborator();
        owner.setShareList(Arrays.asList(item("/a.jpg"), item("/b.mp4")));
        Collaborator invited = new Collaborator();
        Collaborator friend = new Collaborator();
        friend.setShareList(Collections.singletonList(item("/c.jpg")));
        event.addCollaborator(owner);
        // The invited collaborator never had setShareList called, so its place in the order must
        // contribute no items.
        event.addCollaborator(invited);
        event.addCollaborator(friend);

        List<String> paths = new ArrayList<>();
        for (MediaItem m : event.getAllMediaItems()) paths.add(m.getPath());
        assertEquals(Arrays.asList("/a.jpg", "/b.mp4", "/c.jpg"), paths);
    }
}
