package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class RecordStoreUtil 
{
    private static Random random = null;
    public static int randomInt(int n)
    {
        if(random==null) random = new Random(System.currentTimeMillis());
       // The draw is shifted to 0..Integer.MAX_VALUE; n of zero throws ArithmeticException.
       return (random.nextInt() >>> 1)%n;
    }

    public static boolean writeRecord(String rms, int index, byte[] data)
    {
        boolean success = true;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(rms, true);
            byte[] space = {0};
            // RMS record IDs start at 1, so padding with one-byte records until the count reaches
            // index makes setRecord(index) valid; this holds only while no record has ever been
            // deleted, since IDs are not reused.
            while(store.getNumRecords()<index)
            {
                store.addRecord(space, 0, space.length);
            }
            store.setRecord(index, data, 0, data.length);
        } catch(Exception e)
        {
            success = false;
        }
        finally
        {
            close(store);
        }
        return success;
    }

    /**
     * Returns null on error.
     */
    public static byte[] readRecord(String rms, int index)
    {
        byte[] ret = null;
        RecordStore rs = null;
        try
        {
            // Opening with create set to true means a read of an unknown store creates an empty
            // one.
            rs = RecordStore.openRecordStore(rms, true);
            // A missing index throws InvalidRecordIDException and ret stays null; an empty record
            // yields a zero-length array, not null.
            ret = new byte[rs.getRecordSize(index)];
            System.arraycopy(rs.getRecord(index), 0, ret, 0, ret.length);
        } catch(InvalidRecordIDException bad)
        {}
        catch(Exception err)
        {}
        finally
        {
            close(rs);
        }
        return ret;
    }
    
    /**
     * Closes an opened store; a null store or a failing close is ignored.
     */
    private static void close(RecordStore store)
    {
        try
        {
            if(store!=null)
            {
                store.closeRecordStore();
            }
        } catch(Exception err)
        {}
    }

    /**
     * Deletes a record store or does nothing if it doesn't exist.
     */
    public static void deleteStore(String rms)
    {
        try
        {
            RecordStore.deleteRecordStore(rms);
        }
        catch(Exception err)
        {}
    }

    /**
     * Returns a DataInputStream for the data stored in the given RecordStore at the
     * given index. A null return value indicates some form of error.
     */
    public static DataInputStream openInputStream(String rms, int index)
    {
        DataInputStream ret = null;
        byte[] data;
        data = readRecord(rms, index);
        if(data!=null)
        {
            ret = new DataInputStream(new ByteArrayInputStream(data));
        }
        return ret;
    }

    /**
     * Returns the size of the record, or -1 on error.
     */
    public static int getRecordSize(String rms, int index)
    {
        int ret = -1;
        RecordStore rs = null;
        try
        {
            // Unlike readRecord, this does not create the store, so a missing store gives -1.
            rs = RecordStore.openRecordStore(rms, false);
            ret = rs.getRecordSize(index);
        } catch(Exception err){}
        finally
        {
            close(rs);
        }
        return ret;
    }

    /**
     * Reads the named resource into a buffer. On error, returns the bytes read so far.
     */
    public static byte[] readResource(Class owner, String name)
    {
        ByteArrayOutputStream buff = null;
        try
        {
            final int BUFFER_SIZE = 5*1024;
            byte[] data = new byte[BUFFER_SIZE];

            InputStream is = owner.getResourceAsStream(name);
            DataInputStream dis = new DataInputStream(is);
            int len = 0;
            buff = new ByteArrayOutputStream();
            int bufferLength = data.length;
            while(true)
            {
                len = dis.read(data, 0, bufferLength);
                // read returns -1 at end of stream; a null resource makes the DataInputStream fail
                // on the first read, leaving buff empty.
                if(len<1)
                {
                    break;
                }
                buff.write(data, 0, len);
            }
            is.close();
        }
        catch(Exception error)
        {

        }
        // If the failure came before buff was assigned, this throws NullPointerException.
        return buff.toByteArray();
    }
}
