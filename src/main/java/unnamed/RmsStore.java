/*
 * Saves and loads the application's data in RMS record stores, one named store per item, with the
 * payload normally in record 1. Writers delete any store of the same name, reopen it with create
 * enabled, serialize the data into a byte array through DataOutputStream and add it as one record.
 * Readers open the store, take record 1 and parse it with DataInputStream in the same field order.
 * Private helpers frame arrays as a 16-bit count followed by the elements. Methods that open a
 * store keep it in the single store field and usually close it in a trailing try that ignores
 * errors. Sound and page writes first delete other stores, picked by the smallest stored time
 * values, while free space is at or below a threshold.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Persists application data in RMS record stores.
 */
public final class RmsStore implements LangCodes {

    /**
     * Handle for the store of the call in progress. Each method that opens a store assigns it
     * here, so one method's store never stays in use by the next call; the tail close in each
     * method acts on whatever this field holds.
     */
    private RecordStore store = null;

    /**
     * Replaces store "bin_<key>_<frame>" with a single record holding data in writeBytes framing:
     * a 16-bit length and then the bytes. Deleting first makes the new record get ID 1, which
     * loadBinaryShorts reads. For example, key "map" and frame 3 give the store name "bin_map_3".
     */
    public final void saveBinary(String key, byte[] data, int frame) {
        String storeName = "bin_" + key + "_" + frame;
        try {
            // Deleting and re-creating, instead of adding to the existing store, keeps exactly one
            // record, so readers can always take record 1.
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            writeBytes(dos, data);

            // DataOutputStream writes straight into baos without its own buffer, so taking the
            // bytes before dos.close still gets the complete block.
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        // This close runs whether or not the try succeeded; if the open failed, closing throws and
        // the exception is dropped.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Reads record 1 of "bin_<type>_<frame>" as shorts. The open uses create false, so a missing
     * store throws inside the try and the method returns null; a store with no records also
     * returns null. readShorts halves the stored length, so a 10-byte block written by saveBinary
     * gives 5 shorts, each built from two big-endian bytes.
     */
    public final short[] loadBinaryShorts(String type, int frame) {
        short[] rc = null;
        String storeName = "bin_" + type + "_" + frame;
        try {
            store = RecordStore.openRecordStore(storeName, false);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                return null;
            }
            byte[] bytes = store.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);

            // Passing null makes readShorts allocate an array sized from the stored length; a read
            // error makes it return null, which becomes the result.
            rc = readShorts(dis, null);

            dis.close();
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return rc;
    }

    /**
     * The record layout, as written by saveBookmarks, is an int count, then for each entry:
     * sr.bytes as a writeBytes block, the uid as a writeBytes block, sr.phraseId as an int, and
     * sr.topicIndex as a byte. Returns false only when the store has no records. A read error still
     * returns true, with the entries read so far in v. CODES[langCode][0] names the store, so
     * langCode must be a valid index into CODES.
     */
    public final boolean loadBookmarks(Vector v, int langCode) {
        boolean rc = true;
        try {
            String storeName = "bookmarks_" + CODES[langCode][0];
            // Create mode means a missing store is created empty and then handled by the
            // zero-records branch below, not by the catch.
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // The early return skips the shared tail close, so the store is closed here before
                // returning false.
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
                return false;
            }
            byte[] bytes = store.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // The int count written by saveBookmarks fixes how many entries follow; running out of
            // data before that throws into the catch and keeps the entries already added.
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                StringRecord sr = new StringRecord();

                // This reads the same length-then-bytes framing as readBytes, here filling
                // sr.bytes directly with the length from the 16-bit prefix.
                int length = dis.readShort();
                sr.bytes = new byte[length];
                dis.read(sr.bytes, 0, length);
                byte[] t = readBytes(dis, null);
                // saveBookmarks wrote uid with String.getBytes; here the bytes go back to a String
                // through TextRenderer.bytesToString.
                sr.uid = TextRenderer.bytesToString(t);
                // The id was stored as an int, so it comes back as its decimal text: an int 42
                // gives the String "42".
                sr.phraseId = Integer.toString(dis.readInt());
                byte b = dis.readByte();
                sr.topicIndex = b;
                // Entries are appended to the caller's Vector, so anything it already held stays
                // in front of them.
                v.addElement(sr);
            }
            dis.close();
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return rc;
    }

    /**
     * Writes every bookmark as one record in the language's store, in the layout loadBookmarks
     * reads. Each element must be a StringRecord with non-null bytes and uid, since writeBytes and
     * getBytes are called on them directly.
     */
    public final void saveBookmarks(Vector v, int langCode) {
        // The CODES lookup is outside the try, so an out-of-range langCode throws to the caller
        // before any store is touched.
        String storeName = "bookmarks_" + CODES[langCode][0];
        try {

            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            // The count goes first so the reader knows how many entries to loop over.
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                StringRecord sr = (StringRecord) v.elementAt(i);

                writeBytes(dos, sr.bytes);
                // getBytes uses the platform default encoding.
                byte[] tmp = sr.uid.getBytes();
                writeBytes(dos, tmp);
                // sr.phraseId must hold a decimal int. Otherwise parseInt throws, addRecord is
                // skipped, and the store that was just deleted stays empty.
                int elNum = Integer.parseInt(sr.phraseId);
                dos.writeInt(elNum);
                // topicIndex is stored as one byte, the same width loadBookmarks reads back.
                byte b = sr.topicIndex;
                dos.writeByte(b);

            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Frames an array as writeShort(length) followed by each byte, so {7, 8, 9} becomes 00 03 07
     * 08 09. Readers use readShort for the count, so this framing holds lengths from 0 to 32767.
     * Returns false when a write throws, and the callers here ignore that result. A null array
     * throws at data.length, outside the try, so the exception reaches the caller's catch.
     */
    private static boolean writeBytes(DataOutputStream dos, byte[] data) {
        boolean rc = true;
        int len = data.length;

        try {
            dos.writeShort(len);
            for (int i = 0; i < len; i++) {
                dos.writeByte(data[i]);
            }
        } catch (Exception e) {
            rc = false;
        }
        return rc;

    }

    /**
     * Same framing as writeBytes, but the 16-bit count is a number of longs and each long takes 8
     * big-endian bytes. Two longs make 2 + 16 = 18 bytes, read back by readLongs. A null array
     * throws at data.length and the exception reaches the caller.
     */
    private static boolean writeLongs(DataOutputStream dos, long[] data) {
        boolean rc = true;
        int len = data.length;

        try {
            dos.writeShort(len);
            for (int i = 0; i < len; i++) {
                dos.writeLong(data[i]);
            }
        } catch (Exception e) {
            rc = false;
        }
        return rc;

    }

    /**
     * Reads one writeBytes block. A null or too-short a is replaced by a new array of the stored
     * length; a longer a is reused with only its first len entries overwritten, and the caller
     * does not learn len. Any read error, including running out of data, returns null and not a
     * partial array.
     */
    private static byte[] readBytes(DataInputStream dis, byte a[]) {
        byte[] rc;
        try {
            int len = dis.readShort();

            if (a == null) {
                a = new byte[len];
            }

            // Arrays are only grown, never shrunk: an a of length 4 with len 6 gets a new
            // 6-element array, while an a of length 8 with len 6 is reused.
            if (len > a.length) {
                a = new byte[len];
            }
            rc = a;

            for (int i = 0; i < len; i++) {
                rc[i] = dis.readByte();
            }
        } catch (Exception e) {
            return null;
        }
        return rc;
    }

    private static short[] readShorts(DataInputStream dis, short a[]) {
        short[] rc = null;
        try {
            // the stored length counts bytes
            int len = dis.readShort() / 2;

            if (a == null) {
                a = new short[len];
            }

            if (len > a.length) {
                a = new short[len];
            }
            rc = a;

            for (int i = 0; i < len; i++) {
                // readShort joins two bytes with the first as the high byte, the same order
                // DataOutputStream uses when writing.
                rc[i] = dis.readShort();
            }
        } catch (Exception e) {
            return null;
        }
        return rc;
    }

    /**
     * Reads a writeLongs block. Unlike readShorts, the 16-bit prefix counts elements, not bytes,
     * so a prefix of 3 reads 24 bytes. The reuse rule for a and the null-on-error result are the
     * same as in readBytes.
     */
    private static long[] readLongs(DataInputStream dis, long a[]) {
        long[] rc;
        try {
            int len = dis.readShort();

            if (a == null) {
                a = new long[len];
            }

            if (len > a.length) {
                a = new long[len];
            }
            rc = a;

            for (int i = 0; i < len; i++) {
                rc[i] = dis.readLong();
            }
        } catch (Exception e) {
            return null;
        }
        return rc;
    }

    /**
     * Linear search through the names from RecordStore.listRecordStores. That call returns null
     * when the suite owns no stores, which this handles as false. Writers use this to delete
     * before re-creating, and the has* methods use it as their whole answer.
     */
    private static boolean storeExists(String name) {
        boolean rc = false;
        String[] a;
        a = RecordStore.listRecordStores();
        if (null != a) {
            for (int i = 0; i < a.length; i++) {
                if (name.equals(a[i])) {
                    rc = true;

                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Each call adds two records: first the sound bytes as given, then phraseText as a writeBytes
     * block. loadPhraseText reads record 2 of the store, so these two addRecord calls must stay in this
     * order. The return is the ID of the last record added, or -1 when nothing was added.
     */
    public final int appendSoundRecords(byte[] bytes, int langCode, int id, byte[] phraseText) {
        int rc = -1;
        try {
            // For example, id 12 gives "snd_<code>_12", where <code> is what getLangCode returns
            // for langCode; nextSoundId and loadPhraseText use the same pattern.
            String storeName = "snd_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + id;
            // The store is not cleared first, so the phrase text lands at record 2 only when the
            // store was empty before this call.
            store = RecordStore.openRecordStore(storeName, true);
            int sizeAvailable = store.getSizeAvailable();
            // At or below 48000 available, freeSoundSpace deletes other sound stores, and it
            // measures this open store after each deletion.
            if (sizeAvailable <= 48000) {
                if (!freeSoundSpace(bytes, langCode, store)) {
                    // Returns -1 when freeSoundSpace found nothing more to delete or a deletion
                    // threw.
                    return -1;
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copying through a ByteArrayOutputStream gives an array with the same content, and
            // the local bytes is then reused for the text block.
            baos.write(bytes, 0, bytes.length);
            bytes = baos.toByteArray();
            // This first record ID is overwritten by the second addRecord below, so only the text
            // record's ID is returned.
            rc = store.addRecord(bytes, 0, bytes.length);

            // write the phrase text
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos1);
            // The text goes in writeBytes framing, which loadPhraseText reads back with readBytes.
            writeBytes(dos, phraseText);
            bytes = baos1.toByteArray();
            rc = store.addRecord(bytes, 0, bytes.length);

            store.closeRecordStore();
        } catch (Exception e) {
        }
        return rc;
    }

    /**
     * Returns the language's long table from "soundInfo_<code>". An empty or newly created store
     * gives a fresh array of 2030 zeros, the size nextSoundId scans. Otherwise readLongs reuses
     * tmp when it is at least as long as the stored count. A failed block read returns null; an
     * error before the read returns tmp as passed in.
     */
    public final long[] loadSoundInfo(long[] tmp, int langCode) {
        try {
            String storeName = "soundInfo_" + MainCanvas.getInstance().getLangCode(langCode);
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // Only this branch fixes the size at 2030; a stored table keeps whatever length
                // saveSoundInfo wrote.
                tmp = new long[2030];
                for (int i = 0; i < 2030; i++) {
                    tmp[i] = 0;
                }
            } else {
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                tmp = readLongs(dis, tmp);

                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return tmp;
    }

    /**
     * Reads the jagged table saveInfoTable writes to indexStoreName + "_Info": an int row count,
     * then each row as a writeLongs block. Returns null when the store has no records. For two
     * rows of 3 and 1 longs the record is 4 + (2 + 24) + (2 + 8) = 40 bytes.
     */
    public final long[][] loadInfoTable(String indexStoreName) {
        long[][] ids = null;
        try {
            store = RecordStore.openRecordStore(indexStoreName + "_Info", true);

            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {

                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);
                int length = dis.readInt();
                // Every row is read into its own array, so rows keep their stored lengths and may
                // differ from each other.
                ids = new long[length][];
                for (int i = 0; i < length; i++) {
                    ids[i] = null;
                    // With null passed, readLongs allocates each row at its stored count; a row
                    // whose read fails stays null.
                    ids[i] = readLongs(dis, ids[i]);
                }

                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return ids;
    }

    /**
     * Replaces "soundInfo_<code>" with sndInfo as one writeLongs block, the form loadSoundInfo
     * reads. A null array throws inside writeLongs after the old store was already deleted.
     */
    public final void saveSoundInfo(long[] sndInfo, int langCode) {
        String storeName = "";
        try {
            storeName = "soundInfo_" + MainCanvas.getInstance().getLangCode(langCode);

            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            writeLongs(dos, sndInfo);

            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces indexStoreName + "_Info" with the table in the layout loadInfoTable reads. Every
     * row must be non-null: writeLongs reads data.length outside its own try, so a null row throws
     * here and the new store gets no record.
     */
    public final void saveInfoTable(long[][] infoTable, String indexStoreName) {
        try {
            String storeName = indexStoreName + "_Info";

            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The row count is a full int, while each row's own count is the 16-bit prefix from
            // writeLongs.
            dos.writeInt(infoTable.length);
            for (int i = 0; i < infoTable.length; i++) {
                writeLongs(dos, infoTable[i]);
            }

            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Deletes sound stores one at a time, in the order nextSoundId picks them, until the store
     * passed in reports more than 48000 + bytes.length available. With 5000 sound bytes the loop
     * stops once the available space is above 53000. Returns false when nextSoundId has no
     * candidate or a deletion throws, for example when that store does not exist or is open. The
     * store parameter hides the field of the same name.
     */
    private boolean freeSoundSpace(byte[] bytes, int langCode, RecordStore store) {
        boolean rc = true;
        try {
            while (true) {
                int soundId = nextSoundId();
                // 0 is nextSoundId's no-candidate result, so the loop cannot go on.
                if (soundId == 0) {
                    return false;
                }
                String storeName = "snd_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + soundId;
                // The store name is rebuilt the same way appendSoundRecords builds it, so the id
                // maps to that store.
                RecordStore.deleteRecordStore(storeName);
                System.out.println("delete phrase: " + storeName);

                // Space is measured again after each deletion, so deleting stops as soon as enough
                // is free.
                final int sizeAvailable = store.getSizeAvailable();
                if (sizeAvailable > 48000 + bytes.length) {
                    break;
                }
            }
        } catch (Exception e) {
            rc = false;
        }
        return rc;
    }

    /**
     * Works like freeSoundSpace but for page stores. Each takePageId result "row_col" is deleted
     * as "gp_" + tag + "_" + row + "_" + col. That matches the name savePage builds when row and
     * col equal section and page.
     */
    private boolean freePageSpace(RecordStore store, byte[] data, String tag) {
        boolean rc = true;
        try {
            while (true) {
                // takePageId has already cleared the chosen slot in pageDates, so the next pass
                // picks a different page.
                String recID = takePageId();
                if (recID.length() == 0) {
                    return false;
                }
                System.out.println("delete page :recID = " + recID);

                // A deletion that throws, for example on a store that is missing, leaves the loop
                // through the catch and returns false.
                RecordStore.deleteRecordStore("gp_" + tag + "_" + recID);

                final int sizeAvailable = store.getSizeAvailable();
                // Same rule as for sounds: data of 2000 bytes needs more than 50000 available
                // before the loop stops.
                if (sizeAvailable > 48000 + data.length) {
                    break;
                }
            }
        } catch (Exception e) {
            rc = false;
        }
        return rc;
    }

    /**
     * Considers only nonzero slots and picks the smallest, the oldest page. The picked slot is
     * cleared and returned as "row_col", e.g. "3_7" for pageDates[3][7]. An empty string means
     * nothing was picked, which ends freePageSpace with false.
     */
    private static String takePageId() {
        // The start value only sets the bar for the first comparison; the check below still picks
        // a nonzero slot even if every value is larger.
        long min = 999999999999999999L;
        int row = -1;
        int col = -1;
        for (int i = 0; i < MainCanvas.getInstance().guideScreen.pageDates.length; i++) {
            for (int j = 0; j < MainCanvas.getInstance().guideScreen.pageDates[i].length; j++) {
                long tmp = MainCanvas.getInstance().guideScreen.pageDates[i][j];
                if (tmp != 0) {
                    // The first nonzero slot is taken as the candidate, so some slot is picked as
                    // long as any slot is nonzero.
                    if (row < 0) {
                        row = i;
                        col = j;
                    }
                    // For pageDates {{0, 5}, {3, 0}} the pick moves from [0][1] (5) to [1][0] (3),
                    // the call returns "1_0", and that slot becomes 0.
                    if (tmp < min) {
                        min = tmp;
                        row = i;
                        col = j;
                    }
                }
            }
        }
        if (row >= 0) {
            MainCanvas.getInstance().guideScreen.pageDates[row][col] = 0;
            return row + "_" + col;
        }
        return "";
    }

    /**
     * name "guide_list"
     * @param v - Vector with tags of guides saved in RMS
     */
    public final void saveGuideList(Vector v) {
        // The vector is written as an int count followed by one writeBytes block per element, the
        // layout loadGuideList reads.
        String storeName = "guide_list";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                // Each element must be a byte array; anything else throws ClassCastException and
                // the new store gets no record.
                writeBytes(dos, (byte[]) v.elementAt(i));

            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Stores the guide's Payload list in "<tag>_gt". The tag is cut to 29 characters so the name
     * stays within the 32-character limit RMS puts on store names (29 + 3). Layout: an int count,
     * then per Payload its name block, an int page count and one block per page, the form
     * loadGuide reads.
     */
    public final void saveGuide(String tag, Vector v) {
        if (tag.length() > 29) {
            tag = tag.substring(0, 29);
        }
        String storeName = tag + "_gt";

        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                Payload p = (Payload) v.elementAt(i);
                //write data
                writeBytes(dos, p.name);
                // write sub items
                int itemscount = p.pages.size();
                // The page count is a full int, written before the pages so the reader knows how
                // many blocks follow.
                dos.writeInt(itemscount);
                for (int j = 0; j < itemscount; j++) {
                    writeBytes(dos, (byte[]) p.pages.elementAt(j));
                }

            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            // Unlike the other methods here, a failure in this method prints its stack trace.
            e.printStackTrace();
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public final void loadGuideList(Vector v) {
        String storeName = "guide_list";
        try {
            // Create mode means a missing list shows up as an empty store and gets the single
            // default entry below.
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // With nothing saved, the caller gets one entry: the bytes from
                // TextRenderer.encodeBytes for a fixed guide name.
                v.addElement(TextRenderer.encodeBytes("St.Petersburg-en".getBytes()));
            } else {
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    // A block that fails to read comes back null, and that null is added to v as
                    // an element.
                    byte[] t = readBytes(dis, null);
                    v.addElement(t);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * @param tag - currentTag
     * @return Vector - guide elements
     */
    public final Vector loadGuide(String tag) {
        Vector v = null;
        try {
            // Same 29-character cut as saveGuide, so both arrive at the same store name.
            if (tag.length() > 29) {
                tag = tag.substring(0, 29);
            }
            store = RecordStore.openRecordStore(tag + "_gt", true);

            int recordsCount = store.getNumRecords();
            // An empty store returns null rather than an empty Vector, so callers can tell
            // "nothing saved" apart from an empty guide.
            if (0 != recordsCount) {
                v = new Vector();
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    Payload p = new Payload();
                    // The new Payload's current name is passed so readBytes can reuse it when it
                    // is long enough; otherwise a new array is allocated.
                    p.name = readBytes(dis, p.name);
                    int itemsCount = dis.readInt();
                    for (int j = 0; j < itemsCount; j++) {
                        byte[] t = readBytes(dis, null);
                        // Each page block is appended to the Payload's pages Vector in stored
                        // order.
                        p.pages.addElement(t);
                    }
                    v.addElement(p);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * @return byte array of data, null if nothing saved
     */
    public final byte[] loadBlob(String tag) {

        byte[] b = null;
        try {
            // Create false makes a missing store throw, so the method returns null without
            // creating the store.
            store = RecordStore.openRecordStore(tag, false);

            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                // The record is read as one writeBytes block, the form saveBinary, savePage,
                // saveCurrencies and saveError write; loadBlob("err") reads saveError's record,
                // for instance.
                b = readBytes(dis, null);
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Adds one page to "gp_<tag>_<section>_<page>" as a writeBytes block and returns the new
     * record ID. The store is not cleared, so repeated calls add more records. Returns -1 when
     * space could not be freed and 0 when an exception occurred. Section 2 and page 5 give
     * "gp_<tag>_2_5", and takePageId returns "2_5" for that slot.
     */
    public final int savePage(String tag, int section, int page, byte[] data) {
        int rc = 0;
        String storeName = "gp_" + tag + "_" + section + "_" + page;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int rmsSizeAvailable = store.getSizeAvailable();
            System.out.println("rmsSizeAvailable = " + rmsSizeAvailable);
            // Same threshold as appendSoundRecords; freePageSpace deletes other page stores until
            // this store reports enough space.
            if (rmsSizeAvailable <= 48000) {
                System.out.println("clear rms");
                if (!freePageSpace(store, data, tag)) {
                    System.out.println("no record for delete!!");
                    return -1;
                }
                // Remeasured only so the new figure can be logged.
                rmsSizeAvailable = store.getSizeAvailable();
                System.out.println("rmsSizeAvailable 2 = " + rmsSizeAvailable);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            //write data
            writeBytes(dos, data);

            byte[] bytes = baos.toByteArray();
            dos.close();

            rc = store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return rc;
    }

    /**
     * Loads city names from "clockCityList", or up to five lines of
     * /clock/clock.cfg when nothing is saved yet.
     * @param v - receives cityNames in byte[] format
     */
    public final void loadClockCities(Vector v) {
        String storeName = "clockCityList";
        try {
            // Create mode turns a missing list into an empty store, which leads to the bundled
            // defaults below.
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                byte[] t;
                // getResourceAsStream reads a file packaged with the application, not RMS.
                InputStream is = getClass().getResourceAsStream("/clock/clock.cfg");
                // At most five lines are taken, and fewer if readLine returns null first. These
                // defaults are only returned; they are not written to the store here.
                for (int i = 0; i < 5; i++) {
                    t = MainCanvas.getInstance().readLine(is);
                    if (null == t) {
                        break;
                    }
                    v.addElement(t);
                }
            } else {
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                // Stored form from saveClockCities: an int count, then one block per city.
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    byte[] t = readBytes(dis, null);
                    v.addElement(t);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns currency names as Strings from "allCurrenciesList", or from the bundled
     * currencies.txt when that store is empty. Resource lines are only returned here;
     * saveAllCurrencies writes the stored form of an int count and one block per name.
     */
    public final Vector loadAllCurrencies() {
        Vector v = new Vector();
        String storeName = "allCurrenciesList";
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                byte[] bytes;
                InputStream is = getClass().getResourceAsStream("/currencies/currencies.txt");
                while (true) {
                    bytes = MainCanvas.getInstance().readTerminatedLine(is);
                    if (null == bytes) {
                        break;
                    }
                    // Lines shorter than 3 bytes are skipped.
                    if (bytes.length < 3) {
                        continue;
                    }
                    // The last byte of each kept line is dropped before conversion, so a 4-byte
                    // line gives a 3-byte name.
                    byte[] data = new byte[bytes.length - 1];
                    System.arraycopy(bytes, 0, data, 0, bytes.length - 1);
                    v.addElement(TextRenderer.bytesToString(data));
                }
            } else {
                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    byte[] t = readBytes(dis, null);
                    v.addElement(TextRenderer.bytesToString(t));
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Returns the currency byte array from "currenciesList", which saveCurrencies writes as one
     * block, or a default when the store is empty. A failed block read returns null.
     */
    public final byte[] loadCurrencies() {
        byte[] bytes = null;
        String storeName = "currenciesList";
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // add three currencies
                bytes = new byte[3];
                // The default holds the three values 0, 1 and 2 in that order.
                bytes[0] = 0;
                bytes[1] = 1;
                bytes[2] = 2;
            } else {
                byte[] t = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(t);
                DataInputStream dis = new DataInputStream(bais);
                bytes = readBytes(dis, null);
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * Returns byte arrays from "city_and_cat", or lines of the bundled events.txt when the store
     * is empty. Stored data is an int count followed by blocks. Unlike loadAllCurrencies, entries
     * stay byte arrays, and resource lines are read with readLine.
     */
    public final Vector loadCitiesAndCategories() {
        Vector v = new Vector();
        byte[] b;
        String storeName = "city_and_cat";
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // build from resources
                InputStream is = getClass().getResourceAsStream("/events/events.txt");
                while (true) {
                    b = MainCanvas.getInstance().readLine(is);
                    if (null == b) {
                        break;
                    }
                    // As in loadAllCurrencies, short lines are skipped and each kept line loses
                    // its last byte: a 5-byte line gives 4 bytes.
                    if (b.length < 3) {
                        continue;
                    }
                    byte[] t = new byte[b.length - 1];
                    System.arraycopy(b, 0, t, 0, b.length - 1);
                    v.addElement(t);
                }
            } else {
                byte[] t = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(t);
                DataInputStream dis = new DataInputStream(bais);

                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    t = readBytes(dis, null);
                    v.addElement(t);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Returns city names as Strings from "weatherCityList", in the form saveWeatherCities writes,
     * or three "None" entries when nothing is saved.
     */
    public final Vector loadWeatherCities() {
        Vector v = new Vector();
        String storeName = "weatherCityList";
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // add three places "None None None"
                v.addElement("None");
                v.addElement("None");
                v.addElement("None");
            } else {
                byte[] t = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(t);
                DataInputStream dis = new DataInputStream(bais);

                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    byte[] b = readBytes(dis, null);
                    String a = TextRenderer.bytesToString(b);
                    v.addElement(a);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Replaces "weatherCityList" with an int count and one block per name. Every element must be a
     * String; getBytes uses the platform default encoding.
     */
    public final void saveWeatherCities(Vector v) {
        String storeName = "weatherCityList";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                byte[] tmp = ((String) v.elementAt(i)).getBytes();
                writeBytes(dos, tmp);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces "currenciesList" with b as one writeBytes block, which loadCurrencies reads back. A
     * null b throws inside writeBytes after the old store was deleted.
     */
    public final void saveCurrencies(byte[] b) {
        String storeName = "currenciesList";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            writeBytes(dos, b);

            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);

        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * name "clockCityList"
     * @param v - cityNames in byte[] format
     */
    public final void saveClockCities(Vector v) {
        String storeName = "clockCityList";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                // Each element must already be a byte array; loadClockCities hands them back in
                // that form.
                writeBytes(dos, (byte[]) v.elementAt(i));
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * name "weatherData"
     */
    public final Vector loadWeatherData() {
        // The result is an empty Vector, never null, when no record or data is present.
        Vector v = new Vector();
        String storeName = "weatherData";
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {
                byte[] t = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(t);
                DataInputStream dis = new DataInputStream(bais);
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    // The four fields of rd are filled in place by index, so RegionData has to
                    // provide at least four slots in each array.
                    RegionData rd = new RegionData();
                    // data
                    byte[] b = readBytes(dis, null);
                    rd.cityId = TextRenderer.bytesToString(b);
                    b = readBytes(dis, null);
                    rd.label = TextRenderer.bytesToString(b);
                    // Each region takes two blocks plus 16 ints (64 bytes); one-byte cityId and
                    // label make 3 + 3 + 64 = 70 bytes.
                    for (int j = 0; j < 4; j++) {
                        rd.weatherCodes[j] = dis.readInt();
                        rd.temperatures[j] = dis.readInt();
                        rd.windSpeeds[j] = dis.readInt();
                        rd.pressures[j] = dis.readInt();
                    }
                    v.addElement(rd);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    public final void saveWeatherData(Vector v) {
        String storeName = "weatherData";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                RegionData r = (RegionData) v.elementAt(i);
                // data
                writeBytes(dos, r.cityId.getBytes());
                writeBytes(dos, r.label.getBytes());
                // Exactly four groups are written, so weatherCodes, temperatures, windSpeeds and
                // pressures each need at least four elements. loadWeatherData reads them back in the
                // same interleaved order.
                for (int j = 0; j < 4; j++) {
                    dos.writeInt(r.weatherCodes[j]);
                    dos.writeInt(r.temperatures[j]);
                    dos.writeInt(r.windSpeeds[j]);
                    dos.writeInt(r.pressures[j]);
                }
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces "allCurrenciesList" with an int count and one block per name, the stored branch
     * loadAllCurrencies reads. Every element must be a String.
     */
    public final void saveAllCurrencies(Vector v) {
        String storeName = "allCurrenciesList";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = v.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                byte[] tmp = ((String) v.elementAt(i)).getBytes();
                writeBytes(dos, tmp);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the bundled weather_list.txt line by line through readCrLfLine; RMS is not used for
     * the data.
     */
    public final Vector loadWeatherList() {
        Vector v = new Vector();
        try {
            InputStream is = getClass().getResourceAsStream("/weather/weather_list.txt");
            byte[] b;
            while (true) {
                b = MainCanvas.getInstance().readCrLfLine(is);
                // A null line means the end of the file and stops the loop; every non-null line is
                // added before that test.
                if (b != null) {
                    v.addElement(b);
                }
                if (null == b) {
                    break;
                }
            }
            is.close();
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Returns the RMS space recorded by the first call. That call creates store "tmp", reads
     * getSizeAvailable and saves it as an int; later calls return the saved int without measuring
     * again. Returns 0 on error.
     */
    public final int readFreeSpace() {
        int sizeAvailable = 0;
        try {
            String storeName = "tmp";
            if (storeExists(storeName)) {
                // Create false is enough here because storeExists just confirmed the store is
                // there.
                store = RecordStore.openRecordStore(storeName, false);

                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                sizeAvailable = dis.readInt();

                dis.close();
            } else {
                store = RecordStore.openRecordStore(storeName, true);
                sizeAvailable = store.getSizeAvailable();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // The value is stored once, so later calls report the space measured at that
                // moment, not the current space.
                dos.writeInt(sizeAvailable);
                byte[] bytes = baos.toByteArray();
                dos.close();

                store.addRecord(bytes, 0, bytes.length);
            }


        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        System.out.println("RMS Available" + sizeAvailable);
        return sizeAvailable;
    }

    /**
     * Picks the index of the nonzero entry whose low 48 bits are smallest; the mask
     * 0xffffffffffffL drops the top 16 bits before comparing. The chosen entry is then zeroed, so
     * the next call picks a different one. A return of 0 means no candidate, and freeSoundSpace
     * stops on it. The loop reads 2030 entries, so getSoundTimes must return at least that many;
     * loadSoundInfo builds arrays of that size.
     */
    private static int nextSoundId() {
        long scores[] = MainCanvas.getInstance().getSoundTimes();
        long min = 999999999999999999L;
        int soundId = 0;
        // Index 0 is where soundId starts, so an entry at index 0 can be returned as if it were a
        // real pick.
        for (int i = 0; i < 2030; i++) {
            if (scores[i] != 0) {
                if (soundId == 0) {
                    soundId = i;
                }
                // Example: scores[5] = 0x0001000000000010 and scores[9] = 0x20 mask to 0x10 and
                // 0x20, so index 5 wins even though its full value is larger.
                if ((scores[i] & 0xffffffffffffL) < min) {
                    min = (scores[i] & 0xffffffffffffL);
                    soundId = i;
                }
            }
        }

        scores[soundId] = 0;
        return soundId;
    }

    /**
     * True whenever the store exists, even when it holds no records.
     */
    public final boolean hasTopicTree(int langCode) {
        String rsName = "topicTree_" + MainCanvas.getInstance().getLangCode(langCode);
        return storeExists(rsName);
    }

    /**
     * Existence only, like hasTopicTree; the store's records are not checked.
     */
    public final boolean hasTopicPhrase(int langCode, int topicPID) {
        String name = "topicPhrase_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + topicPID;
        return storeExists(name);
    }

    /**
     * Saves the text, one byte per character.
     * @param text
     * @param langCode
     */
    public final void saveTopicTree(String text, int langCode) {
        String storeName = "topicTree_" + MainCanvas.getInstance().getLangCode(langCode);
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // No length prefix is written; the record is the raw text bytes, which the tree
            // readers parse until the data runs out.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                byte b = (byte) c;
                dos.writeByte(b);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Parses record 1 of "topicTree_<code>" into a Fragment tree. When isCjkIndex(langCode) is
     * true it uses the two-byte reader, otherwise the one-byte reader. Returns null when the store
     * is empty or the data does not start with '['.
     */
    public final Fragment loadTopicTree(int langCode) {
        Fragment root = null;
        try {
            String storeName = "topicTree_" + MainCanvas.getInstance().getLangCode(langCode);
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {

                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                // The same isCjkIndex test picks the phrase reader in loadTopicPhrases.
                if (MainCanvas.getInstance().isCjkIndex(langCode)) {
                    root = readTopicTreeUnicode(dis, null);
                } else {
                    root = readTopicTreeText(dis, null);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return root;
    }

    /**
     * Recursive parser for a bracketed tree where each node is '[', a name ended by a 0 byte, its
     * child nodes, then ']'. For "[R\0[A\0]]" the root R is returned with one child A. With
     * currentNode null, the first node becomes the root and is returned; later '[' at that level
     * become children of that root.
     */
    public final Fragment readTopicTreeText(DataInputStream dis, Fragment currentNode) {
        try {
            int b;
            byte[] buf = new byte[256];
            while (true) {

                b = dis.read();
                if (b < 0) {
                    return currentNode;
                }
                // Any byte other than '[' ends the list of children at this level.
                if (b != '[') {
                    break;
                }
                int len = 0;
                while (true) {
                    int c = dis.read();
                    // The terminating byte is stored too, so names must fit in the 256-byte buffer
                    // together with it.
                    buf[len++] = (byte) c;
                    if (c <= 0) {
                        break;
                    }
                }
                byte[] textName = new byte[len];
                System.arraycopy(buf, 0, textName, 0, len);

                // terminate the name, then read children
                textName[len - 1] = 0;

                Fragment child = new Fragment(currentNode, textName);
                // The recursive call reads the child's own children and its closing ']' before the
                // child is attached.
                readTopicTreeText(dis, child);
                if (currentNode != null) {
                    currentNode.addChild(child);
                } else {
                    currentNode = child;
                }
            }
            // skip the rest of this node up to its closing bracket
            while (b != ']' && b != -1) {
                b = dis.read();
            }
        } catch (Exception e) {
        }
        return currentNode;
    }

    /**
     * Same grammar as readTopicTreeText, but in 16-bit big-endian units, so '[' is the byte pair
     * 00 5B. Name units are kept as two bytes each up to and including a zero unit.
     */
    public final Fragment readTopicTreeUnicode(DataInputStream dis, Fragment currentNode) {
        try {
            int b;
            byte[] buf = new byte[256];
            while (true) {

                int b1 = dis.read();
                if (b1 < 0) {
                    return currentNode;
                }
                // If the second byte is missing, read returns -1 and b becomes b1 * 256 - 1, which
                // cannot equal '['.
                b = b1 * 256 + dis.read();
                if (b != '[') {
                    break;
                }
                int len = 0;
                while (true) {
                    char c = dis.readChar();
                    int p1 = c / 256;
                    int p0 = c - p1 * 256;
                    buf[len++] = (byte) p1;
                    buf[len++] = (byte) p0;
                    // readChar returns an unsigned char, so this test is true only for the zero
                    // unit.
                    if (c <= 0) {
                        break;
                    }
                }
                byte[] textName = new byte[len];
                System.arraycopy(buf, 0, textName, 0, len);
                // terminate the name, then read children
                textName[len - 1] = 0;

                Fragment child = new Fragment(currentNode, textName);
                readTopicTreeUnicode(dis, child);
                if (currentNode != null) {
                    currentNode.addChild(child);
                } else {
                    currentNode = child;
                }
            }
            // skip the rest of this node up to its closing bracket
            while (b != ']' && b != -1) {
                // readChar throws EOFException at the end of data instead of returning -1, so this
                // loop ends on ']' or through the catch.
                b = dis.readChar();
            }
        } catch (Exception e) {
        }
        return currentNode;
    }

    /**
     * Replaces "topicPhrase_<code>_<topicPID>" with the text, one byte per char and no length
     * prefix, as saveTopicTree does. The low 8 bits of each char are kept.
     */
    public final void saveTopicPhrase(String text, int langCode, int topicPID) {
        String storeName = "topicPhrase_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + topicPID;
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                byte b = (byte) c;
                dos.writeByte(b);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * @param langCode
     * @param topicPID
     * @param index
     * @return phrases of the section with the given index
     */
    public final Vector loadTopicPhrases(int langCode, int topicPID, int index) {
        Vector v;
        // Two-byte and one-byte phrase data need separate scanners.
        if (MainCanvas.getInstance().isCjkIndex(langCode)) {
            v = readTopicPhrasesUnicode(langCode, topicPID, index);
        } else {
            v = readTopicPhrasesText(langCode, topicPID, index);
        }
        return v;
    }

    /**
     * Scans record 1 in 16-bit units to the index-th section and reads its phrases with
     * readPhraseUnicode. Each pass takes either one ']', which raises the counter, or one phrase
     * together with a '[' or the phrase's own first unit. A skipped phrase is two '\\'-ended
     * fields in 16-bit units, then uid up to '|' and phraseId up to '\n', byte by byte. A missing
     * store, or running out of data, ends through the catch with v as it stands.
     */
    private Vector readTopicPhrasesUnicode(int langCode, int topicPID, int index) {
        Vector v = new Vector();
        String storeName = "topicPhrase_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + topicPID;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {
                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);
                char c;

                int i = 0;
                while (true) {
                    c = dis.readChar();

                    // A '[' opens the wanted section only when i equals index. Any other '[' falls
                    // through and is skipped together with the phrase after it.
                    if (c == '[') {
                        if (i == index) {
                            while (true) {
                                StringRecord sr = new StringRecord();
                                if (0 != readPhraseUnicode(dis, sr)) {
                                    break;
                                }
                                v.addElement(sr);
                            }
                            break;
                        }
                    } else if (c == ']') {
                        i++;
                        continue;
                    }
                    while (true) {
                        c = dis.readChar();
                        if (c == '\\') {
                            break;
                        }
                    }

                    while (true) {
                        c = dis.readChar();
                        if (c == '\\') {
                            break;
                        }
                    }

                    while (true) {
                        // From here the fields are single bytes, matching how readPhraseUnicode
                        // reads uid and phraseId.
                        int b = dis.read();
                        if (b == '|') {
                            break;
                        }
                    }

                    while (true) {
                        int b = dis.read();
                        if (b == '\n') {
                            break;
                        }
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;

    }

    /**
     * Only '[' bytes count while searching; the section opened by the index-th '[' (counting from
     * 0) is read. Its phrases are collected until readPhraseText sees ']' or the data's end. The
     * result is an empty Vector when the store has no records, when it does not exist (the open
     * with false throws), or when the section is absent.
     */
    private Vector readTopicPhrasesText(int langCode, int topicPID, int index) {
        Vector v = new Vector();
        String storeName = "topicPhrase_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + topicPID;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {
                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);
                int b;

                int i = 0;
                while (true) {
                    b = dis.read();
                    if (b < 0) {
                        // no section with that index
                        break;
                    }
                    if (b == '[') {
                        if (i == index) {
                            while (true) {
                                StringRecord sr = new StringRecord();
                                if (0 != readPhraseText(dis, sr)) {
                                    break;
                                }
                                v.addElement(sr);
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Reads a phrase with two bytes per character.
     * @param dis
     * @param sr
     * @return -1- stop
     */
    public static int readPhraseUnicode(DataInputStream dis, StringRecord sr) {
        // Reads the same four fields as readPhraseText, but field1 and field2 are 16-bit
        // big-endian units, while uid and phraseId stay one byte per character. sr.bytes keeps
        // field1's bytes and ends with two zero bytes, so a two-unit field1 becomes 6 bytes.
        int i;
        int b, b0;
        int len;
        byte[] buf = new byte[256];
        len = 0;

        try {
            while (true) {
                // The cap is checked before each pair, and len stays even, so len is at most 254
                // when a '\\' unit is found.
                if (len >= buf.length) {
                    break;
                }
                i = dis.read();
                if (i < 0) {
                    // the end of the data ends the section, as ']' does
                    return -1;
                }
                b = dis.read();
                // A missing second byte becomes 255, so a lone last byte makes a unit that matches
                // neither ']' nor '\\'.
                if (b < 0) {
                    b = 256 + b;
                }
                // Bytes 00 5C make 92, the '\\' unit, and 00 5D make 93, the ']' unit.
                int b1 = i * 256 + b;
                if (b1 == ']') {
                    return -1;
                } else if (b1 == '\\') {
                    sr.bytes = new byte[len + 2];
                    // Since len is at most 254 here, len + 2 never runs past the 256-byte buffer;
                    // the two copied extra bytes are then set to zero.
                    System.arraycopy(buf, 0, sr.bytes, 0, len + 2);
                    sr.bytes[len] = 0;
                    sr.bytes[len + 1] = 0;
                    break;
                }
                buf[len++] = (byte) i;
                buf[len++] = (byte) b;
            }

            len = 0;

            while (true) {
                if (len >= buf.length) {
                    break;
                }

                i = dis.read();
                if (i < 0) {
                    // At the end of data both bytes become 255, so the unit never matches '\\' and
                    // the loop runs to the cap.
                    i = 256 + i;
                }
                b = dis.read();
                if (b < 0) {
                    b = 256 + b;
                }
                int b1 = i * 256 + b;
                // field2 is only read to move past it; its units are never kept.
                if (b1 == '\\') {

                    break;
                }
                buf[len++] = (byte) i;
                buf[len++] = (byte) b;
            }

            len = 0;

            while (true) {
                if (len >= buf.length) {
                    break;
                }
                b0 = dis.read();
                if (b0 == '|') {
                    if (len > 0) {
                        // new String uses the default encoding for the collected bytes.
                        sr.uid = new String(buf, 0, len);
                    }
                    break;
                }
                buf[len++] = (byte) b0;
            }

            len = 0;

            while (true) {
                if (len >= buf.length) {
                    break;
                }
                b0 = dis.read();
                if (b0 == '\n') {
                    if (len > 0) {
                        sr.phraseId = new String(buf, 0, len);
                    }
                    break;
                }
                buf[len++] = (byte) b0;
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Reads a phrase with one byte per character.
     * @param dis
     * @param sr
     * @return -1- stop
     */
    public static int readPhraseText(DataInputStream dis, StringRecord sr) {
        // Reads a phrase of the form field1 '\\' field2 '\\' uid '|' phraseId '\n'. field1 goes to
        // sr.bytes with a trailing 0, and field2 is read and dropped. uid and phraseId become
        // Strings only when nonempty, so an empty field leaves sr's previous value. A ']' or the
        // end of the data before the first '\\' returns -1 to end the section; every other
        // outcome, including a read error, returns 0. Each field is capped at 256 bytes, and
        // anything past the cap is read as part of the next field.
        int b0;
        int len;
        byte[] buf = new byte[256];
        len = 0;
        try {
            while (true) {
                if (len >= buf.length) {
                    break;
                }

                b0 = dis.read();
                if (b0 == ']' || b0 < 0) {
                    return -1;
                } else if (b0 == '\\') {
                    // field1 "ab" becomes sr.bytes {'a', 'b', 0}.
                    sr.bytes = new byte[len + 1];
                    System.arraycopy(buf, 0, sr.bytes, 0, len);
                    sr.bytes[len] = 0;
                    break;
                }
                buf[len++] = (byte) b0;
            }

            len = 0;

            while (true) {
                if (len >= buf.length) {
                    break;
                }

                b0 = dis.read();
                // field2 is consumed only to move past it; nothing from it is kept.
                if (b0 == '\\') {

                    break;
                }
                buf[len++] = (byte) b0;
            }

            len = 0;

            while (true) {
                if (len >= buf.length) {
                    break;
                }
                b0 = dis.read();
                if (b0 == '|') {
                    if (len > 0) {
                        sr.uid = new String(buf, 0, len);
                    }
                    break;
                }
                buf[len++] = (byte) b0;
            }

            len = 0;

            while (true) {
                if (len >= buf.length) {
                    break;
                }
                b0 = dis.read();
                // phraseId stays as text here; saveBookmarks later parses it with
                // Integer.parseInt.
                if (b0 == '\n') {
                    if (len > 0) {
                        sr.phraseId = new String(buf, 0, len);
                    }
                    break;
                }
                buf[len++] = (byte) b0;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Replaces "settings" with three ints in this order, a 12-byte record; loadSettings reads them
     * back in the same order.
     */
    public final void saveSettings(int langCode, int phraseLang, int topicLang) {
        String storeName = "settings";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(langCode);
            dos.writeInt(phraseLang);
            dos.writeInt(topicLang);

            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * With no saved settings it only calls reloadStrings. Otherwise it applies the three ints in
     * the order saveSettings wrote them: setLang with the first, then phraseLang and topicLang
     * assigned directly on MainCanvas.
     */
    public final void loadSettings() {
        String storeName = "settings";
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                MainCanvas.getInstance().reloadStrings();
            } else {
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                int langCode = dis.readInt();
                // setLang runs before phraseLang and topicLang are assigned.
                MainCanvas.getInstance().setLang(langCode);

                int firstBinIndex = dis.readInt();
                MainCanvas.getInstance().phraseLang = firstBinIndex;

                int selectedIndex = dis.readInt();
                MainCanvas.getInstance().topicLang = selectedIndex;

                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the phrase text block from record 2 of "snd_<code>_<phraseID>", the second record
     * appendSoundRecords adds. Returns null when the store has fewer than two records; create mode
     * means a missing store is created empty and also gives null.
     */
    public final byte[] loadPhraseText(int langCode, int phraseID) {
        byte[] b = null;
        String storeName;
        try {
            storeName = "snd_" + MainCanvas.getInstance().getLangCode(langCode) + "_" + phraseID;
            store = RecordStore.openRecordStore(storeName, true);
            int count = store.getNumRecords();
            if (count >= 2) {
                byte[] bytes = store.getRecord(2);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                b = readBytes(dis, null);

                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Replaces "cityevents_<cityID>" with an int count and, per event, five writeBytes blocks:
     * name, startDate, endDate, shortDesc and desc. A short concatenates as a decimal, so cityID
     * 12 gives "cityevents_12" and -3 gives "cityevents_-3". All five arrays must be non-null.
     */
    public final void saveCityEvents(Vector events, short cityID) {
        String storeName = "cityevents_" + cityID;
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = events.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                CityEvent ce = (CityEvent) events.elementAt(i);
                writeBytes(dos, ce.name);
                writeBytes(dos, ce.startDate);
                writeBytes(dos, ce.endDate);
                writeBytes(dos, ce.shortDesc);
                writeBytes(dos, ce.desc);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads back the layout saveCityEvents writes and returns an empty Vector when the store has
     * no record.
     */
    public final Vector loadCityEvents(short cityID) {
        Vector events = new Vector();
        try {
            String storeName = "cityevents_" + cityID;
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {
                byte[] contnt = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(contnt);
                DataInputStream dis = new DataInputStream(bais);
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    CityEvent ce = new CityEvent();
                    // data
                    ce.name = readBytes(dis, ce.name);
                    ce.startDate = readBytes(dis, ce.startDate);
                    ce.endDate = readBytes(dis, ce.endDate);
                    ce.shortDesc = readBytes(dis, ce.shortDesc);
                    ce.desc = readBytes(dis, ce.desc);
                    events.addElement(ce);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return events;
    }

    /**
     * Replaces "foundevents" with an int count and, per chunk, a short cityId and a dateRange
     * block. One chunk with a 4-byte dateRange makes 4 + 2 + 2 + 4 = 12 bytes.
     */
    public final void saveFoundEvents(Vector events) {
        String storeName = "foundevents";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int count = events.size();
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                RawChunk rc = (RawChunk) events.elementAt(i);
                // writeShort keeps the low 16 bits of cityId, and loadFoundEvents reads them back as
                // a signed short.
                dos.writeShort(rc.cityId);
                writeBytes(dos, rc.dateRange);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();

            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout saveFoundEvents writes and returns an empty Vector when nothing is saved.
     */
    public final Vector loadFoundEvents() {
        Vector events = new Vector();
        try {
            String storeName = "foundevents";
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 != recordsCount) {
                byte[] contnt = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(contnt);
                DataInputStream dis = new DataInputStream(bais);
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    RawChunk rc = new RawChunk();
                    // data
                    rc.cityId = dis.readShort();
                    // A new RawChunk's dateRange is passed so readBytes can reuse it when it is
                    // long enough.
                    rc.dateRange = readBytes(dis, rc.dateRange);
                    events.addElement(rc);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return events;
    }

    /**
     *
     * @return empty or not(not empty string is an error)
     */
    public final String loadError() {

        String err = "";
        String storeName;
        try {
            storeName = "err";
            // Create mode turns a missing error store into an empty one, which goes to the
            // no-error branch.
            store = RecordStore.openRecordStore(storeName, true);

            int recordsCount = store.getNumRecords();
            if (0 == recordsCount) {
                // With no error saved, reloadStrings is called and the empty string is returned.
                MainCanvas.getInstance().reloadStrings();
            } else {
                byte[] bytes = store.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                byte[] tmp = readBytes(dis, null);
                err = TextRenderer.bytesToString(tmp);
                dis.close();
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return err;
    }

    /**
     * Replaces "err" with the message as one writeBytes block, so only the latest error is kept
     * for loadError. getBytes uses the platform default encoding.
     */
    public final void saveError(String error) {
        String storeName = "err";
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeBytes(dos, error.getBytes());
            byte[] bytes = baos.toByteArray();
            dos.close();
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
