/*
 * Decodes a Base64 string into bytes and turns them into text with the named charset.
 */
import java.io.UnsupportedEncodingException;

public class base64dec {
    static String dec(String src, String encode_name) {
        // Sized 123 so that 'z' (122) is the highest index. Other characters below 123 map to 0,
        // and higher ones throw IndexOutOfBoundsException, which the catch below also turns into
        // 0.
        int[] b64chartab = new int[123];
        String b64pattern = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        
        for (int i = 0; i < b64pattern.length(); i++)
           b64chartab[b64pattern.charAt(i)] = i;
        
        int srclen = src.length();
        // Input stops at the first '=', so padding and anything after it are ignored.
        int endpos = src.indexOf('=');
        if (endpos >= 0)  srclen = endpos;
        
        int srcendpos = srclen + 3;
        // Rounds up to a multiple of 4, e.g. srclen 6 gives (6+3)&~3 = 8, and the short last group
        // is filled with zero values.
        srcendpos &= ~3;
        
        // Holds only the bytes the trimmed input encodes: for srclen 6 it has 4 bytes, so the
        // second group writes one byte, then overruns, and the catch ends the loop.
        byte out[] = new byte[ (srclen * 3) / 4 ];
        int count = 0;
        int buf3[] = new int[4]; 
        
        for (int i=0; i < srcendpos; i++) {
            int idx = i & 0x03;
            try {
             buf3[idx] = (i < srclen) ? b64chartab[ src.charAt(i) ] : 0;               
            } catch (IndexOutOfBoundsException e) {buf3[idx]=0;}

            if ( idx == 0x03 ) {
               try {
                out[count++] = (byte)( (buf3[0] << 2) | (buf3[1] >> 4) );
                out[count++] = (byte)( (buf3[1] << 4) | (buf3[2] >> 2) );
                out[count++] = (byte)(buf3[3] | (buf3[2] << 6));
               } catch (IndexOutOfBoundsException e) {break;} 
            }
        }
         
        String s;
        try {
            s =  new String (out, encode_name);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name yields null instead of an exception.
            s = null;
        }
        return s;
    }
}
