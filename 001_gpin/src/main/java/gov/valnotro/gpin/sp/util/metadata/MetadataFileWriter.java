package gov.valnotro.gpin.sp.util.metadata;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * 
 * <p>
 * <b>MetadataFileWriter</b>는 String으로 생성된 Metadata String을 File로 쓰는 역할을 하는 Class입니다.<br />
 * 
 */
public class MetadataFileWriter {
	
	/**
	 * <p>
	 * String으로 주어진 Metadata를 File로 쓰는 역할.
	 * @param writeString Metadata String
	 * @param outPath Metadata File Out Path
	 * @return 쓰지 못하면 false
	 */
	public boolean write( String writeString , String outPath ){
		try{
			// Replaces any existing file and uses the platform default charset. Errors are printed
			// and give false.
			FileWriter fstream = new FileWriter(outPath);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(writeString);
			out.close();
			System.out.println("[MetadataFileWriter.write()] File Generated");
			System.out.println("[MetadataFileWriter.write()] File Path = " + outPath);
		}catch (Exception e){
			System.err.println("Error: " + e.getMessage());
			return false;
		}
		return true;
	} 
}
