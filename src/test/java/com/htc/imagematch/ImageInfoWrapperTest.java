/*
 * Checks how ImageInfoWrapper converts a learning round. toImageLearnerInput splits the shown
 * wrappers and earlier rounds on a stack into current and previous positives and negatives, plus
 * an iteration count. toOutputImageInfoWrappers keeps the shown selected photos, locked, and
 * appends the learner's results as new unselected wrappers.
 */
package com.htc.imagematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.imagematch.ImageInfoWrapper.ImageSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.junit.Test;

/** How a learning round reads the user's choices, and how its results come back. */
public class ImageInfoWrapperTest {

    private static ImageInfoWrapper wrapper(long id, boolean selected, boolean locked) {
        // Only the id is set on the proto; selected and locked vary, and the source is always
        // NONE.
        return new ImageInfoWrapper(ImageLearnerProto.ImageInfo.newBuilder().setId(id).build(), selected, locked, ImageSource.NONE);
    }

    private static List<Long> ids(List<ImageLearnerProto.ImageInfo> infos) {
        List<Long> ids = new ArrayList<Long>();
        for (ImageLearnerProto.ImageInfo info : infos) ids.add(info.getId());
        return ids;
    }

    @Test
    public void choicesBecomeTheRoundsPositivesAndNegatives() {
        Stack<List<ImageInfoWrapper>> earlier = new Stack<List<ImageInfoWrapper>>();
        // One earlier round: photo 1 chosen and locked, photo 9 not chosen.
        earlier.push(Arrays.asList(wrapper(1, true, true), wrapper(9, false, false)));
        List<ImageInfoWrapper> shown = Arrays.asList(wrapper(1, true, true), wrapper(2, true, false), wrapper(3, false, false));

        ImageLearnerProto.ImageLearnerInput input = ImageInfoWrapper.toImageLearnerInput(shown, earlier);

        // Photo 1 is selected and locked in this round too, yet it counts only as a previous
        // positive; 2 is new and selected, so it is the current positive.
        assertEquals(Collections.singletonList(1L), ids(input.getAllPrevPositiveImagesList()));
        assertEquals(Collections.singletonList(2L), ids(input.getCurrentPositiveImagesList()));
        assertEquals(Collections.singletonList(3L), ids(input.getCurrentNegativeImagesList()));
        assertEquals(Collections.singletonList(9L), ids(input.getAllPrevNegativeImagesList()));
        // One earlier round on the stack gives iteration 1.
        assertEquals(1, input.getIteration());
    }

    @Test
    public void resultsFollowTheChosenPhotosWhichStayLocked() {
        List<ImageInfoWrapper> shown = Arrays.asList(wrapper(1, true, true), wrapper(2, true, false), wrapper(3, false, false));
        ImageLearnerProto.ImageLearnerOutput output = ImageLearnerProto.ImageLearnerOutput.newBuilder()
                .addAllResultImages(Collections.singletonList(ImageLearnerProto.ImageInfo.newBuilder().setId(4).setImageId(40).build())).build();

        List<ImageInfoWrapper> next = ImageInfoWrapper.toOutputImageInfoWrappers(shown, output,
                Collections.singleton(40L), null, null);

        // The two selected photos are kept and unselected photo 3 is dropped, then result 4
        // follows: 2 + 1 = 3.
        assertEquals(3, next.size());
        assertTrue(next.get(0).isLockSelection() && next.get(1).isLockSelection());
        assertEquals(2L, next.get(1).getId());
        assertEquals(4L, next.get(2).getId());
        assertEquals(false, next.get(2).isSelected());
        // A result from the learner enters unselected with the ZOE source.
        assertEquals(ImageSource.ZOE, next.get(2).getImageSource());
    }
}
