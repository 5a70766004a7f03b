/*
 * Declares an empty final class with no members, fields or methods.
 */
package com.quadara.ai;

public final class ApalApplication_ComponentTreeDeps {}
