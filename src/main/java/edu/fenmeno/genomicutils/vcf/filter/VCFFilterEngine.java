package edu.fenmeno.genomicutils.vcf.filter;

import edu.fenmeno.genomicutils.vcf.VCFUtils;

import htsjdk.variant.vcf.VCFHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a VCF: header lines are copied to the output unchanged, then data lines are filtered
 * through the variant store in batches of the configured size.
 */
public class VCFFilterEngine {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(VCFFilterEngine.class);
		
	private BufferedReader reader;
    private PrintWriter writer;
    private VariantStore variantStore;
    private Settings settings;
    	
	public VCFFilterEngine(Reader vcfReader, Writer vcfWriter, 
			VariantStore variantStore, Settings settings) {
		
		this.reader = new BufferedReader(vcfReader);
		this.writer = new PrintWriter(vcfWriter);
		this.variantStore = variantStore;
		this.settings = settings;
		
		LOGGER.info(String.format("VCF data row batch size = %s", settings.getBatchSize()));
		
	}
	
	public void execute() throws IOException {
		
		List<String> headerLines = new ArrayList<>();
		List<String> dataLines = new ArrayList<>();
		boolean hasHeaderBeenProcessed = false;
		
		String line;
		while((line = reader.readLine()) != null) {
			
			// Only '#' lines before the first data line count as header; a '#' line after that is
			// treated as data.
			if(!hasHeaderBeenProcessed && line.startsWith("#")) {
				headerLines.add(line);
				continue;
			} else if(!hasHeaderBeenProcessed) {
				// The header must be written and the store initialised before any data line is
				// loaded.
				processHeader(headerLines);
				hasHeaderBeenProcessed = true;
			}			
						
			dataLines.add(line);
			
			// process batch when certain number of data lines have been reached
			if(dataLines.size() == settings.getBatchSize()) {
				processBatch(dataLines);
				// Cleared only after processBatch returns, because the store reads the lines
				// through this list's iterator.
				dataLines.clear();
			}

		}
		
		// VCF without data lines
		if(!hasHeaderBeenProcessed)
			processHeader(headerLines);
		
		// process batch for remaining data lines
		processBatch(dataLines);
		
		// Closing the wrappers also closes the Reader and Writer passed to the constructor; close
		// errors are swallowed.
		IOUtils.closeQuietly(reader);
		IOUtils.closeQuietly(writer);
		
	}
	
	/**
	 * Header lines are written before parsing, so the output header matches the input line for
	 * line; init is asked to ignore query attributes that no plugin supplies.
	 */
	private void processHeader(List<String> headerLines) throws IOException {
		
		LOGGER.info(String.format("VCF header contains %s lines", headerLines.size()));
		
		// write header lines
		for(String headerLine : headerLines)
			writer.println(headerLine);
		
		writer.flush();
		
		VCFHeader vcfHeader = VCFUtils.parseHeader(headerLines);
		variantStore.init(vcfHeader, true);
		
	}
	
	/**
	 * Each batch replaces the store's contents, so only this batch's lines are filtered and
	 * written, in result-set order.
	 */
	private void processBatch(List<String> batch) throws IOException {
		
		// clear store in preparation for next batch
		variantStore.clearVariants();
		
		// load variants to be filtered
		variantStore.loadVariants(batch.iterator());
		
		// filter variants and write remaining data lines to output
		VariantResultSet rs = variantStore.filterVariants();
		while(rs.next())		
			writer.println(rs.getVCFDataLine());
		
		writer.flush();
		
	}
				
}
