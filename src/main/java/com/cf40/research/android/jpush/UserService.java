/*
 * Empty subclass of JPush's JCommonService that inherits its behavior unchanged.
 */
package com.cf40.research.android.jpush;

import cn.jpush.android.service.JCommonService;

public class UserService extends JCommonService {
}
