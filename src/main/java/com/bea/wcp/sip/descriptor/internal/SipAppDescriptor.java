package com.bea.wcp.sip.descriptor.internal;

import com.bea.wcp.sip.descriptor.SipAppBean;
import com.bea.wcp.sip.engine.server.setup.SipDeploymentDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.SecurityRoleBean;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.management.DeploymentException;
import weblogic.utils.jars.VirtualJarFile;

/**
 * The sip.xml of a module for the tools: read from the alternate descriptor file when there is
 * one, else from the module's WEB-INF/sip.xml, and loaded as the deploy path loads it
 * (SipDeploymentDescriptor). The bean it gives is a descriptor bean whose descriptor writes the
 * document as it was read.
 */
public class SipAppDescriptor {

	private final File altDD;
	private final VirtualJarFile vjf;
	private final String uri;

	public SipAppDescriptor(File altDD, VirtualJarFile vjf, File configDir, DeploymentPlanBean plan, String uri) {
		this.altDD = altDD;
		this.vjf = vjf;
		this.uri = uri;
	}

	public SipAppDescriptor(VirtualJarFile vjf, File configDir, DeploymentPlanBean plan, String uri) {
		this(null, vjf, configDir, plan, uri);
	}

	/**
	 * @return the sip-app bean, or null when the module has no sip.xml
	 */
	public SipAppBean getSipAppBean() throws IOException, SAXException, XMLStreamException, DeploymentException {
		InputStream in = altDD != null ? new FileInputStream(altDD)
				: vjf == null ? null : vjf.getInputStream(SipDeploymentDescriptor.SIP_XML);
		if (in == null) {
			return null;
		}
		final byte[] xml;
		try {
			xml = in.readAllBytes();
		} finally {
			in.close();
		}
		VirtualJarFile doc = new VirtualJarFile() {
			public void close() {
			}

			public InputStream getInputStream(String path) {
				return SipDeploymentDescriptor.SIP_XML.equals(path) ? new ByteArrayInputStream(xml) : null;
			}

			public ZipEntry getEntry(String path) {
				return SipDeploymentDescriptor.SIP_XML.equals(path) ? new ZipEntry(path) : null;
			}
		};
		return new Bean(SipDeploymentDescriptor.parse(doc, null, uri, null).getSipAppBean(), xml);
	}

	/**
	 * The loaded sip-app bean as the root of a descriptor that writes the document read.
	 */
	private static final class Bean extends AbstractDescriptorBean implements SipAppBean {
		private static final long serialVersionUID = 1L;
		private final SipAppBean loaded;

		Bean(SipAppBean loaded, final byte[] xml) {
			this.loaded = loaded;
			_initializeRootBean(new DescriptorImpl() {
				public void toXML(OutputStream out) throws IOException {
					out.write(xml);
				}
			});
		}

		protected AbstractDescriptorBeanHelper _createHelper() {
			return new AbstractDescriptorBeanHelper(this);
		}

		public ServletBean[] getServlets() {
			return loaded.getServlets();
		}

		public ServletBean createServlet() {
			return loaded.createServlet();
		}

		public SecurityRoleBean[] getSecurityRoles() {
			return loaded.getSecurityRoles();
		}

		public SecurityRoleBean createSecurityRole() {
			return loaded.createSecurityRole();
		}
	}
}
