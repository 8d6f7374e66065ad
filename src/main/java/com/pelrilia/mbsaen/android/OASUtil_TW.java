/*
 * Adds nothing to OASUtil and inherits all of its behaviour unchanged.
 */
package com.pelrilia.mbsaen.android;

public class OASUtil_TW extends OASUtil
{
}
