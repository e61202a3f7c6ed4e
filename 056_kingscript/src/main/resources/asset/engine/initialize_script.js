// Engine init script (run once per engine, security checks off): SDK globals listed by GlobalObject.
globalThis.Long = $.type('java.lang.Long');
globalThis.BigDecimal = $.type('java.math.BigDecimal');
