// Stand-in for the host (kd.bos): an operation the host does nothing for; its plug-ins act.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}
