import edu.fenmeno.genomicutils.vcf.filter.Settings;
import edu.fenmeno.genomicutils.vcf.filter.VCFFilterEngine;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.CQEngineVariantStoreImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.FixedVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.GenotypeVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.InfoVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.MetadataVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.VCFTransformPlugin;

import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Filters the VCF given as the first argument with the CQEngine SQL query given as the second, and
 * prints the header lines and the matching data lines to standard output.
 */
public class FilterVcf {

	public static void main(String[] args) throws Exception {
		List<VCFTransformPlugin> plugins = Arrays.asList(new FixedVCFTransformPluginImpl(),
				new InfoVCFTransformPluginImpl(), new GenotypeVCFTransformPluginImpl(),
				new MetadataVCFTransformPluginImpl());
		CQEngineVariantStoreImpl store = new CQEngineVariantStoreImpl(args[1], plugins);
		Settings settings = new Settings.SettingsBuilder(1000).build();
		new VCFFilterEngine(new FileReader(args[0]), new OutputStreamWriter(System.out), store, settings).execute();
	}

}
