/*
 * Landscape entry point; all behaviour comes from GroupRetouchActivity.
 */
package com.htc.liveretouch.groupretouch;

public class GroupRetouchLandscapeActivity extends GroupRetouchActivity
{
}
