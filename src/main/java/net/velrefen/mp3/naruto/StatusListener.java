/*
 * Callback carrying a key with the CacheItem.Status it now has.
 */
package net.velrefen.mp3.naruto;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
