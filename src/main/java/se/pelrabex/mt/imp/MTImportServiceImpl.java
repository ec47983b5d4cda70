package se.pelrabex.mt.imp;

import se.pelrabex.extensions.importservice.MTImportService;

/**
 * The import module's service, which the application waits for at startup
 * to know that the module is running.
 */
public class MTImportServiceImpl implements MTImportService {
}
