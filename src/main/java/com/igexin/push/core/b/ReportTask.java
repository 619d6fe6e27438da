/*
 * Task whose a() writes the encrypted bytes of String.valueOf(q) under key 1 and a converted r
 * under key 20.
 */
package com.igexin.push.core.b;

import com.igexin.push.util.EncryptUtils;

class ReportTask extends com.igexin.push.b.d {
	final g owner;

	ReportTask(g owner) {
		this.owner = owner;
	}

	@Override
	public void a() {
		// 保存加密后的值（键1）和转换后的值（键20）
		g.access$5900(g.a(), c, 1,
				EncryptUtils.getBytesEncrypted(String.valueOf(com.igexin.push.core.g.q).getBytes()));
		g.access$5900(g.a(), c, 20, g.access$6700(owner, com.igexin.push.core.g.r));
		// After both writes, the static a() of com.igexin.push.util.e is called.
		com.igexin.push.util.e.a();
	}
}
