package com.mivorio.dev137436.app216071;

/**
 * An element of an ItemList; compared with equals and shown with toString.
 */
public interface ListItem
{
}
