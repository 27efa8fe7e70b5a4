<#include "commons.ftl">
<!DOCTYPE html>
<html>
<@head title="DELETE " + resource.id!""/>
<body>
<h1>DELETE ${resource.id!""}</h1>
<@parents/>
<#assign result = resource.content>
<p>succeed: ${result.succeed?c}</p>
<#if result.error??><p>error ${result.error.code?c}: ${result.error.errorMsg!""}</p></#if>
</body>
</html>
