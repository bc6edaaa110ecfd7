/*
 * Subclass of CommonH5Activity that declares no members of its own.
 */
package com.vallatia.h5_activity;

public class ForumPostActivity extends CommonH5Activity {
}
