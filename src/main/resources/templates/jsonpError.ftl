<#include "commons.ftl">
<!DOCTYPE html>
<html>
<@head title=resource.id!""/>
<body>
<h1><a href="${resource.url}">${resource.id!""}</a></h1>
<p>A JSONP request needs the callback parameter, for example:
<a href="${resource.url}.jsonp?callback=callback">${resource.url}.jsonp?callback=callback</a></p>
</body>
</html>
