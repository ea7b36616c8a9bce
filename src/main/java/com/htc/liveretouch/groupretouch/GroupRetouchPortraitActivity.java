/*
 * Portrait entry point; all behaviour comes from GroupRetouchActivity.
 */
package com.htc.liveretouch.groupretouch;

public class GroupRetouchPortraitActivity extends GroupRetouchActivity
{
}
