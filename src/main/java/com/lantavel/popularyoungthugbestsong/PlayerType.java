/*
 * Lists the ways of playing a track; STREAM is the only one.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * How podcast tracks are played.
 */
public enum PlayerType
{
    STREAM
}
