package com.belbelio.debug.service.types;

/**
 * Represents a member of a structure type.
 */
public interface IMember {
}
