/*
 * A tagged key holding either a cell id or a tetrahedron, so one Hadoop key type can carry both
 * kinds of record. Every encoding starts with an int tag that decides what follows: eight id bytes
 * for a cell, the tetrahedron's own encoding for a tetrahedron, and nothing for undefined. This
 * holds for both the binary form (write/readFields) and the hex form (toString/fromString).
 * Ordering compares the tag first, so all cell keys sort before all tetrahedron keys, and only
 * then the payload.
 */
package allator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class MR_CombinedCellAndElementKeys implements WritableComparable<MR_CombinedCellAndElementKeys>  {
    
    /**
     * The int values are the tag that gets serialized. fromValue maps a tag back and throws
     * IllegalArgumentException for any other number, for example 7.
     */
    public enum InfoType {
        MR_UNDEFINED(0),
        MR_CELLID(1),
        MR_TETRAHEDRON(2);
        
        private int _value;
        
        InfoType(int value) {
            _value = value;
        }
        public static InfoType fromValue(int b) {
            for (InfoType t : InfoType.values()) {
                if (t._value == b) {
                    return t;
                }
            }
            throw new IllegalArgumentException();
        }
        public int toValue(){
            return _value;
        }
    }

    /**
     * Only the field that matches _type counts; the other keeps whatever an earlier set left
     * there, and compare, hash and equals ignore it.
     */
    InfoType _type;
    long _cellID;
    MR_SimplifiedTetrahedron _element;
    
    public MR_CombinedCellAndElementKeys() {
        _type = InfoType.MR_UNDEFINED;
    }
    
    public MR_CombinedCellAndElementKeys(long ci) {
        _type = InfoType.MR_CELLID;
        _cellID = ci;
    }
    
    public MR_CombinedCellAndElementKeys(MR_SimplifiedTetrahedron el) {
        _type = InfoType.MR_TETRAHEDRON;
        _element = el;
    }

    public void set(long ci) {
       _type = InfoType.MR_CELLID;
        _cellID = ci;
    }
    
    public void set(MR_SimplifiedTetrahedron el) {
       _type = InfoType.MR_TETRAHEDRON;
        _element = el;
    }
    
    public boolean isCellID() {
        return _type == InfoType.MR_CELLID;
    }
    
    public boolean isTetrahedron() {
        return _type == InfoType.MR_TETRAHEDRON;
    }
    
    public boolean fromString(String str){
        if (str == null) return false;
        byte [] data = AllaTor.fromHexString(str);
        // Only the four tag bytes are checked here; the payload length is left to the branch that
        // reads it.
        if (data.length < 4) return false;
        
        // An unknown tag throws from fromValue instead of returning false.
        InfoType t = InfoType.fromValue(Bytes.toInt(data,0));
        boolean ok = true;
        switch (t) {
            case MR_CELLID:
                long ci = Bytes.toLong(data,4);
                set(ci);
                break;
            case MR_TETRAHEDRON:
                MR_SimplifiedTetrahedron el = new MR_SimplifiedTetrahedron();
                // Turns the bytes after the four-byte tag back into hex so the tetrahedron can
                // parse its own string form.
                String dataStr = AllaTor.toHexStringStart(data,4);
                ok = el.fromString(dataStr);
                // If parsing fails, this key keeps its previous type and content.
                if(ok) set(el);
                break;
            case MR_UNDEFINED:
                _type = t;
                ok = true;
                break;
            default:
                ok = false;
        }        
        
        return ok;
    }

    @Override
    public String toString() {
        String data = null;
        switch (_type) {
            case MR_CELLID:
                data = AllaTor.toHexString(Bytes.toBytes(_cellID));
                break;
            case MR_TETRAHEDRON:
                data = _element.toString();
                break;
            default:
                data = new String("");
                break;
        }
        // The tag is written first as four big-endian bytes in hex, which matches the offset 4 at
        // which fromString reads the payload.
        return AllaTor.toHexString(Bytes.toBytes(_type._value)) + data;
    }
    
    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(_type._value);
        switch (_type) {
            case MR_CELLID:
                out.writeLong(_cellID);
                break;
            case MR_TETRAHEDRON:
                // Unlike its string form, the tetrahedron's binary form carries no node count,
                // only four longs.
                _element.write(out);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void readFields(DataInput in) throws IOException {
        InfoType t = InfoType.fromValue(in.readInt());
        switch (t) {
            case MR_CELLID:
                long ci = in.readLong();
                set(ci);
                break;
            case MR_TETRAHEDRON:
                MR_SimplifiedTetrahedron el = new MR_SimplifiedTetrahedron();
                el.readFields(in);
                set(el);
                break;
            case MR_UNDEFINED:
                // Falls through to default with nothing more to read, since an undefined key has
                // no payload.
                _type = t;
            default:
                break;
        }
    }

    @Override
    public int compareTo(MR_CombinedCellAndElementKeys oi) {
        // Tags decide first: MR_CELLID (1) sorts before MR_TETRAHEDRON (2), whatever the payload.
        int ret = Integer.compare(_type._value,oi._type._value);
        if(ret != 0) return ret;
        switch (_type) {
            case MR_CELLID:
                ret = Long.compare(_cellID,oi._cellID);
                break;
            case MR_TETRAHEDRON:
                ret = _element.compareTo(oi._element);
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Weights the tag by 649 and the payload by 23 in 64 bits, then folds to an int as the
        // other keys do.
        long hash = 649 * _type._value;
        switch (_type) {
            case MR_CELLID:
                hash += 23 * _cellID;
                break;
            case MR_TETRAHEDRON:
                hash += 23 *_element.hashCode();
                break;
            default:
                break;
        }
        return (int)(hash&0xFFFFFFFFL)^(int)(hash>>32&0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof MR_CombinedCellAndElementKeys) {
            MR_CombinedCellAndElementKeys oi = (MR_CombinedCellAndElementKeys) obj;
            // Two undefined keys are equal whatever their leftover fields hold.
            if(_type == oi._type) {
                ret = true;
                switch (_type) {
                    case MR_CELLID:
                        ret = _cellID == oi._cellID;
                        break;
                    case MR_TETRAHEDRON:
                        ret = _element.equals(oi._element);
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

}
