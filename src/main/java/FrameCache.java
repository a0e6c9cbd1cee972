/*
 * Decodes image resources into shared, reference-counted images keyed by resource, transform,
 * patch and group, and draws clipped regions of them. createFrames returns four entries per
 * resource, one per set bit of its variant mask. It reuses a cached image, or loads the resource
 * bytes, optionally patches them, rewrites a checksum, transforms and decodes them. Every hit or
 * build raises refCount, and release lowers it, dropping the entry from the shared table at zero.
 * drawRegion trims the requested rectangle to the origin and to the image bounds, then draws
 * through a temporary clip.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameCache {
  /**
   * Shared by all instances and keyed by the packed Integer, so identical requests reuse one
   * image.
   */
  private static Hashtable cache = new Hashtable(20);
  private int key;
  private Image image;
  private int refCount;
  private int offset;
  private int width;
  private int height;

  private FrameCache(int key) {
    this.key = key;
  }

  /**
   * The frame for a resource goes to slot index * 4 + transform. Slots for clear mask bits stay
   * null, as do those not yet filled when loading throws. A missing mask defaults to 1 (transform
   * 0 only) and a missing patch to 0.
   */
  static FrameCache[] createFrames(int[] resourceIds, byte[] variantMasks, byte[] patchIndices, int group) {
    int index;
    FrameCache[] frameCaches = new FrameCache[resourceIds.length * 4];
    for (index = 0; index < resourceIds.length; index++) {
      int resourceId = resourceIds[index];
      try {
        byte mask = (variantMasks != null && index < variantMasks.length) ? variantMasks[index] : 1;
        byte patch = (patchIndices != null && index < patchIndices.length) ? patchIndices[index] : 0;
        byte[] data = null;
        int[] patchIds = null;
        for (byte variant = 0; variant < 4; variant++) {
          if ((mask & 1 << variant) != 0) {
            int transform = variant;

            // cache key packs resource id, variant, patch and group
            int cacheKey = resourceId >>> 2 & 0xFFFF | (resourceId >>> 20 & 0x3F) << 16 | (transform & 0x3) << 22 | (patch & 0xF) << 24 | (group & 0xF) << 28;

            Integer integer = new Integer(cacheKey);
            FrameCache frameCache;
            if ((frameCache = (FrameCache)cache.get(integer)) == null) {
              frameCache = new FrameCache(cacheKey);

              FontData fontData;
              // The resource is read only when a variant misses the cache, and again for each later
              // miss, because the patch and the transform below change the buffer in place.
              if (data == null) {
                patchIds = (fontData = FontData.load(resourceId)).extraValues;
                fontData.loadBuffer();
                data = fontData.buffer;
              } 
              frameCache.offset = 0;
              if (patch != 0) {
                // Patch n selects the resource's n-th extra value as the patch resource.
                fontData = FontData.load(patchIds[patch - 1]);
                fontData.loadBuffer();
                GameCanvas.applyPatch(data, fontData.buffer);
              } 
              int chunkLength;
              // After patching, the CRC-32 of the PNG chunk whose length sits at offset 33 is
              // recomputed over its type and data (length + 4 bytes from offset 37) and stored
              // right after the data.
              GameCanvas.writeInt2(data, 41 + (chunkLength = GameCanvas.readInt3(data, 33)), GameCanvas.crc32(data, 37, chunkLength + 4));
              if (transform != 0) {
                GameCanvas.decodePng(data, transform);
              }
              frameCache.image = Image.createImage(data, 0, data.length);
              data = null;
              frameCache.width = frameCache.image.getWidth();
              frameCache.height = frameCache.image.getHeight();
              cache.put(integer, frameCache);
            } 
            // Hits and new builds both count, so each returned frame needs its own release.
            frameCache.refCount++;
            frameCaches[(index << 2) + transform] = frameCache;
          } 
        } 
      } catch (Exception exception) {}
    } 

    return frameCaches;
  }

  public final int hashCode() {
    return this.key;
  }

  final void release() {
    // Once the count reaches zero, the next createFrames builds a fresh image.
    if (--this.refCount <= 0) {
      this.image = null;
      cache.remove(new Integer(this.key));
    } 
  }

  /**
   * Flip bit 1 or 2 marks the region as mirrored horizontally or vertically, so trimming takes
   * source pixels from the opposite edge. Unflipped, x = -5 with w = 20 becomes x = 0, w = 15 and
   * srcX + 5.
   */
  final void drawRegion(Graphics graphics, int x, int y, int w, int h, int srcX, int srcY, int patch, int flip) {
    if (x < 0) {
      if ((w += x) <= 0)
        return; 
      if ((flip & 0x1) == 0)
        srcX -= x; 
      x = 0;
    } 

    if (y < 0) {
      if ((h += y) <= 0)
        return; 
      if ((flip & 0x2) == 0)
        srcY -= y; 
      y = 0;
    } 

    if (srcX + w > this.width) {
      if ((flip & 0x1) != 0) {
        x += srcX + w - this.width;
      }
      w = this.width - srcX;
    } 
    if (srcY + h > this.height) {
      if ((flip & 0x2) != 0) {
        y += srcY + h - this.height;
      }
      h = this.height - srcY;
    }

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.clipRect(x, y, w, h);
    // The whole image is drawn offset so the chosen region falls inside the clip, and on a
    // mirrored axis the offset is measured from the image's far edge.
    int drawX = ((flip & 0x1) != 0) ? (x - (this.width - srcX - w)) : (x - srcX);
    int drawY = ((flip & 0x2) != 0) ? (y - (this.height - srcY - h)) : (y - srcY);
    graphics.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    // Restores the caller's clip, which clipRect above had narrowed.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
