/*
 * Wraps the inherited SEED_KISA primitives into byte and String encrypt and decrypt helpers.
 * Encryption schedules a 32-int round key from the key bytes, pads the data to the block size, and
 * encrypts each block on its own with that round key. Decryption reverses this block by block and
 * then strips the padding. The String overloads differ only in the charset used for the data; key
 * bytes always use the platform default.
 */
package gov.valnotro.gpin.sp.util;

public class SeedUtil extends SEED_KISA {

    /**
     * Both the data and the key are converted with the platform default charset.
     */
    public static byte[] encrypt(String inData, String szKey) throws Exception{
        return encrypt( inData.getBytes(), szKey.getBytes() );
    }
    
    /**
     * The data bytes use the given charset, but the key still uses the default charset.
     */
    public static byte[] encrypt(String inData, String szKey, String charset) throws Exception{
        inData = new String( inData.getBytes(charset) , charset );
        return encrypt( inData.getBytes(charset), szKey.getBytes());        
    }
    
    public static String decrypt( byte[] inData, String szKey ) throws Exception{
        return new String( decrypt( inData, szKey.getBytes() ) );
    }
    
    /**
     * Identical to the two-argument decrypt except that the plaintext bytes are decoded with the
     * given charset.
     */
    public static String decrypt( byte[] inData, String szKey, String charset ) throws Exception{
        return new String( decrypt( inData, szKey.getBytes() ), charset );
    }
    
    /**
     * Each block is encrypted independently with the same round key, so equal plaintext blocks
     * give equal ciphertext blocks. The output length equals the padded length.
     */
    private static byte[]  encrypt (byte[] sbuffer , byte[] szKey ) throws  Exception{
        
        byte[] sTarget = null;
        byte[] sSource = null;
        int[] sRoundKey = new int[32]; // 초기 확장 암호 키       
        
        // SEED 암호 키 스케줄링
        SeedRoundKey (sRoundKey, szKey);
        
        // 블록 단위로 처리하므로 입력 평문이 블록 크기의 배수가 되도록 맨 뒤에 패딩 처리
        byte[] inDataBuffer = addPadding(sbuffer,  getSeedBlockSize());
        
         /* Encrypt */
          byte[] encryptBytes = new byte[ inDataBuffer.length ];
          
          // This division is exact, because addPadding always returns a multiple of the block
          // size.
          int rt = (inDataBuffer.length / getSeedBlockSize() );
          
          for(int i = 0; i<rt; i++){
              
              sSource = new byte[ getSeedBlockSize() ];
              sTarget = new byte[ getSeedBlockSize() ];
              
              System.arraycopy(inDataBuffer, ( i * getSeedBlockSize()), sSource, 0, getSeedBlockSize());
              
              SeedEncrypt( sSource , sRoundKey, sTarget );
              
              System.arraycopy(sTarget, 0, encryptBytes, (i * getSeedBlockSize()), sTarget.length);
          }
          return encryptBytes;        
    }
    
    /**
     * rt counts only whole blocks of the input; the block results are joined and then handed to
     * removePadding.
     */
    private static byte[] decrypt( byte[] encryptBytes, byte[] szKey ) throws Exception{

        int[] sRoundKey = new int[32]; // 초기 확장 암호 키       
        
        // SEED 암호 키 스케줄링: 키로부터 sRoundKey 생성
        SeedRoundKey (sRoundKey, szKey);

        /* Decrypt */
        byte[] decryptBytes = new byte[ encryptBytes.length];
        
        int rt = (encryptBytes.length / getSeedBlockSize() );
        
        // The buffers are allocated once and reused, since every iteration overwrites the full
        // block before it is used.
        byte[] sSource = new byte[ getSeedBlockSize() ];
        byte[] sTarget = new byte[ getSeedBlockSize() ];
        
        for(int i = 0; i<rt; i++){
            
            System.arraycopy(encryptBytes, i * getSeedBlockSize() , sSource, 0, getSeedBlockSize());
            
            SeedDecrypt( sSource , sRoundKey, sTarget );

            System.arraycopy(sTarget, 0, decryptBytes, i * getSeedBlockSize(), getSeedBlockSize());
        }
      
        return removePadding( decryptBytes, getSeedBlockSize() );
    }
    
    
    //////////////////////////////이하 SEED 유틸메소드/////////////////////////////////////////////////////////////

     /**
     * 블럭 단위의 바이트수에 맞게끔 PADDING처리를 함 
     * @param blockSize 지정된 바이트 크기
     */
    private static byte[] addPadding( byte[] source, int blockSize ) throws Exception{
        
        // With blockSize 16 and 20 bytes, paddingCnt is 4, so 12 bytes each holding 12 are
        // appended, giving 32. An exact multiple gets no padding and returns the same array.
        int paddingCnt = source.length % blockSize; // 나머지가 발생하면 패딩 발생 
        byte[] paddingResult = null;
        
        if( paddingCnt != 0 ){ // 패딩 발생 
            paddingResult = new byte[source.length + ( blockSize - paddingCnt )];
            System.arraycopy(source, 0, paddingResult, 0, source.length);
            
            int addPaddingCnt = ( blockSize - paddingCnt );
            for(int i = 0; i<addPaddingCnt; i++){
                paddingResult[source.length + i] = (byte) addPaddingCnt;
            }  
        }else{
            paddingResult = source;
        }
        
        return paddingResult;
    }
        
    /**
     * 블럭 단위의 바이트수에 맞게끔 PADDING처리를 한 데이터를 제거 
     */
    private static byte[] removePadding( byte[] source, int blockSize ) throws Exception{
        
        byte[] paddingResult = null;
        boolean isPadding = false;
        
        // A final byte n below blockSize counts as padding only if the n-1 bytes before it also
        // equal n; then n bytes are cut.
        int lastValue = source[source.length-1] & 0xff;

        // A value of blockSize or more is never padding, matching addPadding, which writes at most
        // blockSize-1 bytes.
        if(lastValue < blockSize){
            int zeroPaddingCount = lastValue-1;        
            isPadding = true;
            // addPadding 과 같이 패딩 바이트는 모두 패딩 개수 값이다
            for(int i=2; i<zeroPaddingCount+2; i++){
                if(source[source.length-i] != lastValue){
                    isPadding = false;
                    break;
                }
            }
        }else{
            isPadding = false;
        }
        
        if( isPadding ){ // 패딩 발생
            paddingResult = new byte[source.length-lastValue];
            System.arraycopy(source, 0, paddingResult, 0,  paddingResult.length );            
        }else{
            paddingResult = source;
        }
        
        return paddingResult;
    }
        
}
