/*
 * Constructs each of five zosrrs result types from fixed return codes and byte arrays and prints
 * it through its toString; urid and diag are each shared by two results, and BeginReturnType gets
 * null for its last argument.
 */
import com.ibm.zosrrs.BeginReturnType;
import com.ibm.zosrrs.EndReturnType;
import com.ibm.zosrrs.EnvironmentReturnType;
import com.ibm.zosrrs.RetrieveSideInformationFastReturnType;
import com.ibm.zosrrs.RetrieveURDataReturnType;

/** Builds each resource-recovery result type from return codes and byte arrays and prints it. */
public class RrsResults {
    public static void main(String[] args) {
        byte[] urToken = {(byte) 0xc1, 0x00, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc};
        byte[] urid = {0x01, 0x02, 0x03, (byte) 0xff};
        byte[] diag = {0x00, 0x00, 0x0c, 0x07};
        System.out.println(new BeginReturnType(0, urToken, urid, null));
        System.out.println(new EndReturnType(-1, diag));
        System.out.println(new EnvironmentReturnType(8, diag));
        System.out.println(new RetrieveSideInformationFastReturnType(0, 255));
        System.out.println(new RetrieveURDataReturnType(16, urid, 16));
    }
}
