/*
 * Produces thumbnail bitmaps for bursts, collages and GIF animations. It prefers bytes already
 * stored on the entity and otherwise builds a JPEG thumbnail from the image file. New burst and
 * collage thumbnails are written back through the database helper, so later calls take the cached
 * path. The static helpers scale the image so its longer side equals thumbSize and can rotate it
 * from the file's EXIF data.
 */
package com.dravania.fastburstcamera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.fastburstcamera.db.dao.Burst;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Collage;
import com.dravania.fastburstcamera.db.dao.GifAnimation;
import com.dravania.fastburstcamera.db.dao.Picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ThumbnailManager
{
  private BurstDatabaseHelper db;

  public ThumbnailManager(BurstDatabaseHelper db)
  {
    this.db = db;
  }

  public Bitmap getThumbnailForBurst(Burst burst)
  {
     return getThumbnailForBurst(burst,  200);
  }


  /**
   * Tries each picture of the burst in turn and caches the first one that yields a thumbnail. If
   * none does, or the burst has no pictures, it returns null and stores nothing.
   */
  public Bitmap getThumbnailForBurst(Burst burst,  int thumbSize)
  {
      if ((burst.getThumb() != null) && (burst.getThumb().length > 0))
        {
            LO.i("THUMBY:found in cache " + burst.getThumb().length + " bytes");
            return BitmapFactory.decodeByteArray(burst.getThumb(), 0, burst.getThumb().length);
        }

        for (Picture pic : db.getPicturesInBurst(burst.getId()))
      {

          byte[] thumb= createThumbnailAsByteArray(pic.getPath(), true,  thumbSize);
          if (thumb != null)
        {
          db.addThumbToBurst(burst.getId(), thumb);
          LO.i("THUMBY:added to cache " + thumb.length + " bytes");
          return BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        }
      }

      LO.i("THUMBY:no thumb found");
      return null;
  }

  public Bitmap getThumbnailForCollage(Collage collage, int thumbSize)
  {
    if ((collage.getThumb() != null) && (collage.getThumb().length > 0))
    {
      LO.i("THUMBY:found in collage cache " + collage.getThumb().length + " bytes");
      return BitmapFactory.decodeByteArray(collage.getThumb(), 0, collage.getThumb().length);
    }

    try
    {

      byte[] thumb= createThumbnailAsByteArray(collage.getPath(), true,  thumbSize);
       if (thumb != null)
      {
        db.addThumbToCollage(collage.getId(), thumb);
        LO.i("THUMBY:added to collage cache " + thumb.length + " bytes");
        return BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
      }
    }
    catch (Exception e)
    {
      LO.reportException("Failed to get thumb for collage",e);
    }
    return null;
  }

   public static Bitmap createThumbnail(Bitmap src, String filePath, boolean rotate, int thumbSize)
  {
    int w = 0;
    int h = 0;
    // The aspect ratio is kept with integer math: a 3000x4000 portrait at thumbSize 200 gives w =
    // 200*3000/4000 = 150 and h = 200, while a 4000x3000 landscape gives w = 200 and h = 150.
    if (src.getHeight() > src.getWidth())
    {
      w = thumbSize * src.getWidth() / src.getHeight();
      h = thumbSize;
    }
    else
    {
      h = thumbSize * src.getHeight() / src.getWidth();
      w = thumbSize;
    }
    Bitmap modifiedSrc = Bitmap.createScaledBitmap(src, w, h, true);
    if (rotate)
    {
      try
      {
        modifiedSrc = Util.rotateImage(modifiedSrc, new ExifInterface(filePath));
      } catch (IOException e)
      {

        e.printStackTrace();
        // If the EXIF data can't be read, the result is null, so callers must check for it.
        modifiedSrc = null;
      }
    }

    return modifiedSrc;
  }

  public static byte[] createThumbnailAsByteArray(String filePath, boolean rotate, int thumbSize)
  {

    File file = new File(filePath);
    if (file.exists())
    {
      try
      {
        // Any failure in this block ends in the catch below and yields null: an undecodable file,
        // a scaled size of zero, or an EXIF read failure that leaves modifiedSrc null.
        Bitmap src = BitmapFactory.decodeFile(file.getPath());
        int w = 0;
        int h = 0;
        if (src.getHeight() > src.getWidth())
        {
          w = thumbSize * src.getWidth() / src.getHeight();
          h = thumbSize;
        }
        else
        {
          h = thumbSize * src.getHeight() / src.getWidth();
          w = thumbSize;
        }
        Bitmap modifiedSrc = Bitmap.createScaledBitmap(src, w, h, true);
        if (rotate)
        {
          try
          {
            modifiedSrc = Util.rotateImage(modifiedSrc, new ExifInterface(filePath));
          } catch (IOException e)
          {

            e.printStackTrace();
            modifiedSrc = null;
          }
        }


        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The image is compressed at JPEG quality 100, and these bytes become the cache entry.
        modifiedSrc.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        stream.flush();
        stream.close();
        return stream.toByteArray();
      } catch (Exception e)
      {


        LO.i(e.getMessage());
        return null;
      }
    }
    return null;
  }

  public Bitmap getThumbnailForGifAnimation(GifAnimation animation)
  {
    if ((animation.getThumb() != null) && (animation.getThumb().length > 0))
    {
      LO.i("THUMBY:found in gif cache " + animation.getThumb().length + " bytes");
      return BitmapFactory.decodeByteArray(animation.getThumb(), 0, animation.getThumb().length);
    }

    // Nothing is built or cached here; it decodes a file next to the animation, named by its path
    // plus .tmb.
    return BitmapFactory.decodeFile(animation.getPath() + ".tmb");
  }
}
