// Stand-in for the 360 camera (a device): the small real media it makes. H.264 (baseline, a flat grey
// picture: an IDR of Intra16x16 DC macroblocks, then P frames of skipped macroblocks), silent ADTS AAC
// frames, MP4 files of those frames, and JPEG photos and thumbnails (a video's is its first picture, taken by
// Debian's ffmpeg).
package standin.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Media {
    static final int GOP = 10;

    private Media() {
    }

    /** A bit writer for RBSP syntax (u, ue, se) with the trailing bits. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, long v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | (int) ((v >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(long v) {
            int len = 64 - Long.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2L * v : 2L * v - 1);
        }

        byte[] bytes() {
            while (n != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }

        /** rbsp_trailing_bits, then the NAL unit: header byte and the RBSP with emulation prevention. */
        byte[] nal(int header) {
            u(1, 1);
            byte[] rbsp = bytes();
            ByteArrayOutputStream nal = new ByteArrayOutputStream(rbsp.length + 8);
            nal.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    private static int mbs(int pixels) {
        return (pixels + 15) / 16;
    }

    static byte[] sps(int w, int h) {
        int mw = mbs(w), mh = mbs(h);
        Bits b = new Bits().u(8, 66).u(8, 0xC0).u(8, mw * mh <= 8192 ? 40 : 51)
                .ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mw - 1).ue(mh - 1).u(1, 1).u(1, 1);
        boolean crop = mw * 16 != w || mh * 16 != h;
        b.u(1, crop ? 1 : 0);
        if (crop) {
            b.ue(0).ue((mw * 16 - w) / 2).ue(0).ue((mh * 16 - h) / 2);
        }
        return b.u(1, 0).nal(0x67);
    }

    static byte[] pps() {
        return new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68);
    }

    /** An IDR picture: every macroblock I_16x16_2_0_0 (DC), chroma DC, no residual. */
    static byte[] idr(int w, int h) {
        Bits b = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
        for (int i = mbs(w) * mbs(h); i > 0; i--) {
            b.ue(3).ue(0).se(0).u(1, 1);
        }
        return b.nal(0x65);
    }

    /** A P picture whose macroblocks are all skipped (a copy of the last picture). */
    static byte[] p(int w, int h, int frameNum) {
        return new Bits().ue(0).ue(5).ue(0).u(4, frameNum & 15).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1)
                .ue((long) mbs(w) * mbs(h)).nal(0x41);
    }

    /** The access units of one group of pictures, each as NAL units. */
    static byte[][][] gop(int w, int h) {
        byte[][][] gop = new byte[GOP][][];
        gop[0] = new byte[][] {sps(w, h), pps(), idr(w, h)};
        for (int i = 1; i < GOP; i++) {
            gop[i] = new byte[][] {p(w, h, i)};
        }
        return gop;
    }

    /** NAL units in Annex-B form, each after a 4-byte start code. */
    static byte[] annexB(byte[][] nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /** One ADTS frame of AAC-LC, 44.1 kHz mono, 1024 samples of silence. */
    static byte[] silentAac() {
        byte[] raw = new Bits().u(3, 0).u(4, 0).u(8, 100).u(1, 0).u(2, 0).u(1, 0).u(6, 0).u(1, 0)
                .u(1, 0).u(1, 0).u(1, 0).u(3, 7).bytes();
        Bits adts = new Bits().u(12, 0xFFF).u(1, 0).u(2, 0).u(1, 1).u(2, 1).u(4, 4).u(1, 0).u(3, 1)
                .u(4, 0).u(13, 7 + raw.length).u(11, 0x7FF).u(2, 0);
        adts.out.write(raw, 0, raw.length);
        return adts.bytes();
    }

    // ---- MP4 ----

    private static byte[] box(String type, byte[]... parts) throws IOException {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream(size);
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(size);
        d.writeBytes(type);
        for (byte[] p : parts) {
            d.write(p);
        }
        return bo.toByteArray();
    }

    /** Big-endian fields: Integer = 4 bytes, Short = 2, Byte = 1, String = its ASCII bytes, byte[] as is. */
    private static byte[] fields(Object... values) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        for (Object v : values) {
            if (v instanceof Integer) {
                d.writeInt((Integer) v);
            } else if (v instanceof Short) {
                d.writeShort((Short) v);
            } else if (v instanceof Byte) {
                d.writeByte((Byte) v);
            } else if (v instanceof String) {
                d.writeBytes((String) v);
            } else {
                d.write((byte[]) v);
            }
        }
        return bo.toByteArray();
    }

    private static final Object[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    /** Writes an MP4 of {@code frames} pictures at 10 per second (video track only). */
    static void mp4(File file, int w, int h, int frames) throws IOException {
        byte[][][] gop = gop(w, h);
        int duration = frames * 100;
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        DataOutputStream md = new DataOutputStream(mdat);
        ByteArrayOutputStream sizes = new ByteArrayOutputStream(), keys = new ByteArrayOutputStream();
        DataOutputStream sz = new DataOutputStream(sizes), ks = new DataOutputStream(keys);
        for (int i = 0; i < frames; i++) {
            byte[][] au = gop[i % GOP];
            int start = md.size();
            for (int k = i % GOP == 0 ? 2 : 0; k < au.length; k++) {
                md.writeInt(au[k].length);
                md.write(au[k]);
            }
            sz.writeInt(md.size() - start);
            if (i % GOP == 0) {
                ks.writeInt(i + 1);
            }
        }
        byte[] sps = gop[0][0], pps = gop[0][1];
        byte[] ftyp = box("ftyp", fields("isom", 0x200, "isomiso2avc1mp41"));
        byte[] avcC = box("avcC", fields((byte) 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1,
                (short) sps.length, sps, (byte) 1, (short) pps.length, pps));
        byte[] avc1 = box("avc1", fields(new byte[6], (short) 1, new byte[16], (short) w, (short) h,
                0x480000, 0x480000, 0, (short) 1, new byte[32], (short) 0x18, (short) -1), avcC);
        byte[] stbl = box("stbl",
                box("stsd", fields(0, 1), avc1),
                box("stts", fields(0, 1, frames, 100)),
                box("stss", fields(0, keys.size() / 4), keys.toByteArray()),
                box("stsc", fields(0, 1, 1, frames, 1)),
                box("stsz", fields(0, 0, frames), sizes.toByteArray()),
                box("stco", fields(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", fields(1, 0, 0)),
                box("dinf", box("dref", fields(0, 1), box("url ", fields(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", fields(0, 0, 0, 1000, duration, (short) 0x55C4, (short) 0)),
                box("hdlr", fields(0, 0, "vide", 0, 0, 0, "VideoHandler", (byte) 0)), minf);
        byte[] tkhd = box("tkhd", fields(3, 0, 0, 1, 0, duration, 0, 0, (short) 0, (short) 0, (short) 0,
                (short) 0), fields(MATRIX), fields(w << 16, h << 16));
        byte[] mvhd = box("mvhd", fields(0, 0, 0, 1000, duration, 0x10000, (short) 0x100, (short) 0, 0, 0),
                fields(MATRIX), fields(0, 0, 0, 0, 0, 0, 2));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(box("mdat", mdat.toByteArray()));
            out.write(box("moov", mvhd, box("trak", tkhd, mdia)));
        }
    }

    // ---- JPEG ----

    /**
     * A 2:1 panorama: a sky-to-ground gradient whose tint changes with {@code seed}. With
     * {@code oldTag} (firmware up to 1684) it starts with that firmware's pano tag: an APP1 XMP
     * segment of length 0x01b5 that names the projection but not the picture's size.
     */
    static void photo(File file, int w, int h, int seed, boolean oldTag) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int tint = (seed * 53) & 0xff;
        for (int y = 0; y < h; y++) {
            int v = 255 * y / h;
            int rgb = y < h / 2 ? ((tint / 2) << 16) | ((128 + v / 2) << 8) | (255 - v / 4)
                    : ((90 + v / 4) << 16) | ((70 + tint / 4) << 8) | 40;
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, (x * 8 / w) % 2 == 0 ? rgb : rgb ^ 0x101010);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        byte[] b = jpeg.toByteArray();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b, 0, 2);
            if (oldTag) {
                String xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF"
                        + " xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description rdf:about=''"
                        + " xmlns:GPano='http://ns.google.com/photos/1.0/panorama/'>"
                        + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
                        + "<GPano:UsePanoramaViewer>True</GPano:UsePanoramaViewer>"
                        + "</rdf:Description></rdf:RDF></x:xmpmeta>";
                StringBuilder padded = new StringBuilder(xmp);
                while (padded.length() < 0x01b5 - 2) {
                    padded.append(' ');
                }
                out.write(new byte[] {(byte) 0xff, (byte) 0xe1, 0x01, (byte) 0xb5});
                out.write(padded.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
            out.write(b, 2, b.length - 2);
        }
    }

    /**
     * A 320x160 JPEG: a video's first picture (by Debian's ffmpeg, -Dstandin.ffmpeg= for another), or the
     * photo scaled down (grey when it can't be read).
     */
    static void thumbnail(File media, File thumb) throws IOException {
        thumb.getParentFile().mkdirs();
        if (!media.getName().endsWith(".jpg")) {
            Process ffmpeg = new ProcessBuilder(System.getProperty("standin.ffmpeg", "ffmpeg"), "-nostdin", "-y",
                    "-loglevel", "error", "-i", media.getPath(), "-frames:v", "1", "-s", "320x160", "-f", "image2", thumb.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                if (ffmpeg.waitFor() != 0) {
                    throw new IOException("ffmpeg could not take a picture of " + media);
                }
            } catch (InterruptedException e) {
                ffmpeg.destroy();
                throw new IOException(e);
            }
            return;
        }
        BufferedImage src = ImageIO.read(media);
        BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 320; x++) {
                img.setRGB(x, y, src == null ? 0x808080
                        : src.getRGB(x * src.getWidth() / 320, y * src.getHeight() / 160));
            }
        }
        ImageIO.write(img, "jpg", thumb);
    }
}
