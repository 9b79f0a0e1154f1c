package com.pritanor.android.data;

/**
 * Stand-in for the Smartech SDK's in-app rule model (no registry serves it); InAppEventRecorder
 * only passes it on, so it has no members.
 */
public class InAppRule {
}
