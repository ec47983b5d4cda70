/*
 * Builds a zip support package from an error report plus the logs that are available, and either
 * writes it to a given file or uploads it over HTTP. sendReport reuses saveReport on a temporary
 * file, posts that file as a multipart request and deletes it afterwards whether or not the upload
 * worked. A package holds the report as XML, the client log when that file exists, and the server
 * log when the store is remote and connected.
 */
package se.pelrabex.mt.support;

import galvovan.ApplicationProperties;
import galvovan.logg.LoggZookeeper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.file.FileUtil;

public class SupportPackage {
	
	/**
	 * Comes from the supportUploadURL application property, with a built-in default when the
	 * property is unset.
	 */
	private final String host = ApplicationProperties.getProperty("supportUploadURL", "https://upload.support.example/error-report");
	
	private final Path logfile;
	private final ErrorReportDetails report;
	
	public SupportPackage(final ErrorReportDetails report)
	{
		// The log path is fixed at construction, but whether the file exists is checked only when
		// a package is built.
		logfile = LoggZookeeper.getLogFile();
		this.report = report;
	}
	
	public void saveReport(final File target) throws IOException {
		createPackageFile(report, target);
	}

	public void sendReport() throws IOException {

		final File tmp = File.createTempFile("support-package", ".zip");
		try
		{
			saveReport(tmp);

			final HttpClient httpclient = new DefaultHttpClient();

			try
			{
				final HttpPost httppost = new HttpPost(host);

				final FileBody bin = new FileBody(tmp);

				final MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("bin", bin);
				httppost.setEntity(reqEntity);

				final HttpResponse response = httpclient.execute(httppost);
				final HttpEntity resEntity = response.getEntity();

				final StatusLine status = response.getStatusLine();

				// The response body is consumed before the status check, so the connection is
				// released even when an exception follows.
				EntityUtils.consume(resEntity);

				// Only 200 counts as success; any other code, 201 or 204 included, fails the
				// upload with a message such as "Failed to upload file: Not Found (404)".
				if (status.getStatusCode() != 200) {
					throw new IOException("Failed to upload file: " + status.getReasonPhrase() + " (" + status.getStatusCode() + ")");
				}
			}
			finally
			{
				try {
					httpclient.getConnectionManager().shutdown();
				} catch (final Exception ignore) {
				}
			}

		}
		finally
		{
			tmp.delete();
		}
	}

	private void createPackageFile(final ErrorReportDetails report, final File target) throws IOException
	{
		// try-with-resources closes the zip, which writes its central directory; without that
		// close the file would not be a readable archive.
		try(ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target))))
		{
			zos.putNextEntry(new ZipEntry("error-report.xml"));
			writeErrorReportToPackageFile(report, zos);
			zos.closeEntry();

			// The log file may not exist, so only include it when present
			if (Files.isRegularFile(logfile))
			{
				zos.putNextEntry(new ZipEntry("client.log"));
				try (InputStream input = new BufferedInputStream(new FileInputStream(logfile.toFile())))
				{
					FileUtil.copy(input, zos);
				}
				zos.closeEntry();
			}

			// Try to fetch server log if server exists and we are connected
			try
			{
				final MTStore store = ExtensionFramework.getService(MTStore.class);
				if (store.isRemote() && store.isConnected())
				{
					final String log = store.getServer().getServerLog();
					zos.putNextEntry(new ZipEntry("server.log"));
					// The writer turns the log text into bytes using the platform default charset.
					FileUtil.copy(new StringReader(log), new OutputStreamWriter(zos));
					zos.closeEntry();
				}
			}
			catch (final Throwable th) // A failing store must not fail the whole package
			{
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to include server log.", th);
			}
		}
	}
	
	private void writeErrorReportToPackageFile(final ErrorReportDetails report, final OutputStream output) throws IOException {
		// An identity Transformer with no stylesheet serializes the DOM as XML straight into the
		// open zip entry; errors are logged rather than thrown, so the package is still produced.
		try {
			final Document doc = report.toXML();

		    final Transformer transf = TransformerFactory.newInstance().newTransformer();

		    transf.transform(new DOMSource(doc), new StreamResult(output));
			
		} catch (Throwable th) {
			Logger.getLogger(SupportPackage.class.getName()).log(Level.SEVERE, "Failed to write error report to package", th);
		}
	}
	
}
