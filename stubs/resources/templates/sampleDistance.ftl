<#-- Page of a length kept by the stand-in SampleJaxrsResource -->
<#include "commons.ftl">
<!DOCTYPE html>
<html>
<@head title="Distance"/>
<body>
<h1>Distance</h1>
<p>Length: ${resource.content}</p>
<@formats/>
</body>
</html>
