/*
 * Stand-in for the Adjust SDK's attribution record (com.adjust.sdk.AdjustAttribution), which no
 * registry here serves. The callers read none of its fields.
 */
package com.adjust.sdk;

public class AdjustAttribution {
}
