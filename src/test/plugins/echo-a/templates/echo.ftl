<html>
<body>
<#list resource.content as line>
<p>${shout(line)}</p>
</#list>
</body>
</html>
