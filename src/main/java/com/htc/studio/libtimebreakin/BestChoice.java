package com.htc.studio.libtimebreakin;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames TimeBreakin suggests keeping, as UI positions, and whether their objects overlap.
 */
public class BestChoice {
	public List<Integer> bestChoise = new ArrayList<Integer>();
	public boolean isOverlapped;
}
