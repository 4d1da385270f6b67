/*
 * Rewrites a JPEG so that it begins with an APP1 XMP segment carrying GPano equirectangular
 * panorama tags built from the given width and height. Both methods write the new header into
 * filename.tmp, copy the rest of the source after it, then delete the source and rename the
 * temporary file into its place. addPanoTag drops only the source's two-byte start-of-image
 * marker, while repalcePanoTag first checks for an APP1 segment of one fixed length and skips all
 * of it.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class JpegInsertTag {
    private final String TAG = "JpegInsertTag";

    /**
     * Start-of-image FF D8, the APP1 marker FF E1, then the big-endian segment length 0x02d0; a
     * JPEG reader takes the 0x02d0 - 2 = 718 bytes after this length field as the segment, so
     * changing any of the strings below changes the byte count this length must match.
     */
    private final byte app1Header[] = {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xE1, 0x02, (byte)0xd0};
    /**
     * The trailing null ends the XMP namespace identifier required at the start of the APP1
     * payload; the xpacket begin attribute is then filled by the BOM.
     */
    private final String xmpNamespace = "http://ns.adobe.com/xap/1.0/\0<?xpacket begin='";
    /**
     * Written between the quotes of the xpacket begin attribute.
     */
    private final byte[] utf8Bom = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
    private final String xmpBodyStart = "' id='W5M0MpCehiHzreSzNTczkc9d'?>\n" +
            "<x:xmpmeta xmlns:x='adobe:ns:meta/' x:xmptk='Image::ExifTool 10.40'>\n" +
            "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>\n" +
            "\n" +
            " <rdf:Description rdf:about=''\n" +
            "  xmlns:GPano='http://ns.google.com/photos/1.0/panorama/'>\n" +
            "  <GPano:CroppedAreaImageHeightPixels>";
    private final String afterCroppedHeight="</GPano:CroppedAreaImageHeightPixels>\n" +
            "  <GPano:CroppedAreaImageWidthPixels>";
    private final String afterCroppedWidth = "</GPano:CroppedAreaImageWidthPixels>\n" +
            "  <GPano:FullPanoHeightPixels>";
    private final String afterFullPanoHeight = "</GPano:FullPanoHeightPixels>\n" +
            "  <GPano:FullPanoWidthPixels>";
    private final String xmpFooter="</GPano:FullPanoWidthPixels>\n" +
            "  <GPano:ProjectionType>equirectangular</GPano:ProjectionType>\n" +
            " </rdf:Description>\n" +
            "</rdf:RDF>\n" +
            "</x:xmpmeta>" +
            "<?xpacket end='w'?>";


    public boolean addPanoTag(String filename, int width, int height)
    {

        try {
            FileInputStream fis = new FileInputStream(filename);
            String tmpFile = filename + ".tmp";
            FileOutputStream fos = new FileOutputStream(tmpFile);

            byte[] buffer = new byte[1024];
            int count = 0;
            fos.write(app1Header);

            fos.write(xmpNamespace.getBytes());
            fos.write(utf8Bom);
            fos.write(xmpBodyStart.getBytes());
            // Width and height must stay within 0 to 9999 so that %04d always yields exactly four
            // bytes, e.g. 720 becomes "0720", and the segment length in app1Header still holds;
            // each value is written twice, so the cropped area equals the full panorama.
            fos.write(String.format("%04d", height).getBytes());
            fos.write(afterCroppedHeight.getBytes());
            fos.write(String.format("%04d", width).getBytes());
            fos.write(afterCroppedWidth.getBytes());
            fos.write(String.format("%04d", height).getBytes());
            fos.write(afterFullPanoHeight.getBytes());
            fos.write(String.format("%04d", width).getBytes());
            fos.write(xmpFooter.getBytes());

            // The first read starts with the source's own FF D8; skipping those two bytes avoids a
            // second start-of-image after the one in app1Header.
            count = fis.read(buffer);
            if (count > 2) {
                fos.write(buffer, 2, count - 2);
                fos.flush();
            }
            while ((count = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                fos.flush();
            }

            fis.close();
            fos.close();

            // The rename happens only if the delete removed the source, otherwise the temporary
            // file stays next to it; true only means the copy finished.
            File srcFile = new File(filename);
            srcFile.delete();
            File tmpReplaceFile = new File(tmpFile);
            if(!srcFile.exists())
            {
                tmpReplaceFile.renameTo(srcFile);
            }

            return true;
        }
        catch(Exception e)
        {
            Log.d(TAG, "e:"+e.toString());
            return false;
        }

    }

    /**
     * Accepts only files that begin FF D8 FF E1 01 B5, that is an APP1 segment whose length field
     * is 0x01b5, and swaps that whole segment for the current header.
     */
    public boolean repalcePanoTag(String filename, int width, int height)
    {

        try {
            FileInputStream fis = new FileInputStream(filename);
            FileOutputStream fos = new FileOutputStream(filename + ".tmp");

            byte[] buffer = new byte[1024];
            int count = 0;

            count = fis.read(buffer);
            // A new buffer is zero-filled, so an empty or very short file fails this check and
            // returns false.
            if (buffer[0] != (byte)0xff ||
                    buffer[1] != (byte)0xd8
                    ) {
                Log.e(TAG, "input not valid Jpeg file.");

                //malformed file
                fis.close();
                fos.close();
                new File(filename + ".tmp").delete();
                return false;
            }

            if (buffer[2] != (byte)0xff ||
                    buffer[3] != (byte)0xe1 ||
                    buffer[4] != (byte)0x01 ||
                    buffer[5] != (byte)0xb5) {

                Log.w(TAG, "not old pattern pano TAG, don't replace");
                fis.close();
                fos.close();
                new File(filename + ".tmp").delete();
                return false;
            }

            fos.write(app1Header);

            fos.write(xmpNamespace.getBytes());
            fos.write(utf8Bom);
            fos.write(xmpBodyStart.getBytes());
            fos.write(String.format("%04d", height).getBytes());
            fos.write(afterCroppedHeight.getBytes());
            fos.write(String.format("%04d", width).getBytes());
            fos.write(afterCroppedWidth.getBytes());
            fos.write(String.format("%04d", height).getBytes());
            fos.write(afterFullPanoHeight.getBytes());
            fos.write(String.format("%04d", width).getBytes());
            fos.write(xmpFooter.getBytes());
            // Skips the old start-of-image, APP1 marker and the 0x01b5-byte segment: 2 + 2 + 437 =
            // 441, the same as 5 + 1 + 0x01b3; the old segment must lie inside the first 1024-byte
            // read.
            int leftHelfHeaderLength=5+1+0x01b3;
            if(count>leftHelfHeaderLength)
            {
                fos.write(buffer, leftHelfHeaderLength, count - leftHelfHeaderLength);
                fos.flush();
            }
            else
            {
                // Returns false when the first read did not get past the old segment.
                Log.e(TAG, "Jpeg file not long enough, or read error.");
                return false;
            }


            while ((count = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
                fos.flush();
            }

            fis.close();
            fos.close();

            // Same replacement step as in addPanoTag; the rename runs only once the source is
            // gone.
            File srcFile = new File(filename);
            srcFile.delete();
            File tmpReplaceFile = new File(filename + ".tmp");
            if(!srcFile.exists())
            {
                tmpReplaceFile.renameTo(srcFile);
            }

            return true;
        }
        catch(Exception e)
        {
            Log.d(TAG, "e:"+e.toString());
            return false;
        }

    }


}
