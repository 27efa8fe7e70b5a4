<html>
<body>
<p>${resource.content}</p>
</body>
</html>
