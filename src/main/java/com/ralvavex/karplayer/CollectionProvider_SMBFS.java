/*
 * Reaches a karaoke collection on an SMB share through jcifs. retrieve, isAccessible and enumerate
 * each call init first. init turns the configured root into an smb: URL and builds the NTLM
 * credential once, and all three reuse them. enumerate walks the share from that root and reports
 * plain files to an Enumerator. retrieve copies one remote file into a stream and reports progress
 * to a Retriever. retrieve and isAccessible record some failures in the inherited m_errorMsg.
 */
package com.ralvavex.karplayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.LinkedList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class CollectionProvider_SMBFS extends CollectionProvider {
	/**
	 * Root as an smb: URL with a trailing slash; null until init first runs, then fixed for the
	 * object's life.
	 */
	private String m_fixedRootPath;
	/**
	 * Built once by init with an empty domain and the inherited user name and password.
	 */
	private NtlmPasswordAuthentication m_ntlmauth;

	public CollectionProvider_SMBFS(String rootpath) {
		super(rootpath);
	}

	@Override
	public String getName() {
		return "SMBFS";
	}

	@Override
	public int getDescrStringId() {
		return R.string.collection_provider_descr_smb;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public String getEditPathHint() {
		// The hint is in UNC form, which init converts to an smb: URL.
		return "\\\\server\\path";
	}

	@Override
	public boolean retrieve(String url, OutputStream out, Retriever cbk) {
		// Only becomes true when read signals end of data, so a stop request or an IOException
		// leaves it false.
		boolean result = false;
		init();
		Util.DebugLog("Requesting the SMB URL " + url);
		SmbFileInputStream smbin = null;
		try {
			SmbFile smbf = new SmbFile(url, m_ntlmauth);
			smbin = new SmbFileInputStream(smbf);
			byte[] buffer = new byte[16384];
			int len, total = 0;
			while (true) {
				len = smbin.read(buffer);
				// read returns -1 at end of file; a zero count is treated the same way and ends
				// the copy as a success.
				if (len <= 0) {
					result = true;
					break;
				}
				// Update tracked stats and notify the retriever if needed
				if (cbk != null) {
					if (cbk.cbkIsStopped())
						break;
					// total is only kept when there is a callback, because it feeds only the
					// progress report.
					total += len;
					cbk.cbkUpdateProgress(total, (int) smbf.length());
				}
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			m_errorMsg = "SMB error: " + e.getMessage();
		} finally {
			// The remote file is closed however the download ends.
			try {
				if (smbin != null) smbin.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	@Override
	public boolean isAccessible() {
		boolean accessible = false;
		init();
		try {
			// Any SmbException is printed and the method returns false, but only a malformed URL
			// sets m_errorMsg.
			accessible = new SmbFile(m_fixedRootPath, m_ntlmauth).exists();
		} catch (SmbException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			m_errorMsg = "Invalid SMB URL";
		}
		return accessible;
	}

	private void init() {
		if (m_fixedRootPath == null) {
			if (m_rootpath.startsWith("\\\\")) {
				m_fixedRootPath = "smb:" + m_rootpath.replace('\\', '/');
			} else {
				m_fixedRootPath = m_rootpath;
			}
			// jcifs only treats a URL as a directory when it ends in a slash, which listFiles on
			// the root needs.
			if (!m_fixedRootPath.endsWith("/")) {
				m_fixedRootPath += "/";
			}
		}
		if (m_ntlmauth == null) {
			m_ntlmauth = new NtlmPasswordAuthentication("", m_username, m_password);
		}
	}

	@Override
	public boolean enumerate(boolean recursiveScan, Enumerator cbk) {
		init();
		// Entries are added and taken at the same end, so the list acts as a stack and the walk is
		// depth-first.
		LinkedList<SmbFile> dirqueue = new LinkedList<SmbFile>();
		try {
			dirqueue.add(new SmbFile(m_fixedRootPath, m_ntlmauth));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		try {
			for (SmbFile dir; !dirqueue.isEmpty();) {
				dir = dirqueue.getLast();
				dirqueue.removeLast();
				Util.DebugLog("SMB: enumerating " + dir.toString());
				// The stop request is checked once per directory, before it is listed.
				if (cbk.cbkIsStopped())
					return false;
				// A directory that cannot be listed, e.g. for want of access, is skipped and the
				// walk goes on.
				SmbFile[] listfiles;
				try {
					listfiles = dir.listFiles();
				} catch (SmbException ex) {
					ex.printStackTrace();
					continue;
				}
				if (listfiles != null) {
					for (SmbFile file : listfiles) {
						if (file.isDirectory()) {
							// Without recursiveScan, no subdirectory is queued, so only the root's
							// files are reported.
							if (recursiveScan) {
								dirqueue.add(file);
							}
						} else if (file.isFile()) {
							Util.DebugLog("SMB:     found " + file.toString());
							// The file is reported by its full smb: URL.
							cbk.cbkFoundFile(file.toString(), file.length());
						}
					}
				}
			}
		} catch (SmbException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
