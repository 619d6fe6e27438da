/*
 * Task whose a() writes three values to c under keys 2, 1 and 20 through static helpers on g, then
 * calls owner.f().
 */
package com.igexin.push.core.b;

class ConnectTask extends com.igexin.push.b.d {
	final g owner;

	ConnectTask(g owner) {
		this.owner = owner;
	}

	@Override
	public void a() {
		g instance = g.a();
		// 依次保存键2、键1和键20的值
		g.access$5000(instance, c, 2, com.igexin.push.core.g.y);
		g.access$5900(instance, c, 1, g.access$6700(owner, String.valueOf(com.igexin.push.core.g.q)));
		g.access$5900(instance, c, 20, g.access$6700(owner, com.igexin.push.core.g.r));
		owner.f();
	}
}
