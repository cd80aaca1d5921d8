/*
 * An activity that adds nothing to WissensActivity and declares no members.
 */
package de.quabetix.wissensapp;

public class PushActivity extends WissensActivity {
}
