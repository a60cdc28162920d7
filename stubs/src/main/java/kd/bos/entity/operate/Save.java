// Stand-in for the host (kd.bos): the save operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {
}
